class Skill
{
	int gridRow;
	int gridCol;
	int spanWidth;
	int spanHeight;
	boolean[] flags = new boolean[2];
	int timer = 0;
	int ticks = 0;
	int stage;
	int cooldown;
	int kind;
	int charges;
	int level;
	int delay;
	int phase;
	boolean active;

	Skill(){}
	/**
	 * @param r 第r行
	 * @param c 第c个
	 * @param w 宽度
	 * @param h 高度
	 * @param kind 类型
	 * @param active 是否激活 
	 */
	public Skill(int r, int c, int w, int h, int kind, boolean active)
	{
		gridRow = r;
		gridCol = c;
		spanWidth = w;
		spanHeight = h;
		this.kind = kind;
		this.active = active;
		// Cooldown depends on kind and on MainCanvas.level at construction time, e.g. kind 2 at
		// level 5 gets 80. Kind 6 outside levels 2–4 keeps cooldown 0.
		switch(kind) 
		{
		case 0: 
			cooldown = 20; 
			break;
		case 1: 
			cooldown = (MainCanvas.level < 5 ? 20 : 40); 
			break;
		case 2: 
			cooldown = (MainCanvas.level < 5 ? 60 : 80); 
			break;
		case 3: 
			cooldown = 20; 
			break;
		case 4: 
			cooldown = (MainCanvas.level < 3 ? 40 : 60); 
			break;
		case 5: 
			cooldown = (MainCanvas.level < 4 ? 40 : 80); 
			break;
		case 6: 
			if (MainCanvas.level == 2) 
				cooldown = 200; 
			else if (MainCanvas.level == 3) 
				cooldown = 300; 
			else if (MainCanvas.level == 4) 
				cooldown = 400; 
			break;
		case 7: 
			cooldown = 600; 
			break;
		default: 
			cooldown = 20;
		}
	}
}
