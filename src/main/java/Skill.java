class Skill
{
	int x;
	int y;
	int dx;
	int dy;
	boolean[] flags = new boolean[2];
	int timer = 0;
	int ticks = 0;
	int state;
	int health;
	int type;
	int charges;
	int row;
	int column;
	int delay;
	int direction;
	boolean active;

	Skill(){}
	/**
	 * @param x 横坐标(像素)
	 * @param y 纵坐标(像素)
	 * @param dx 横向速度
	 * @param dy 纵向速度
	 * @param type 类型
	 * @param active 是否激活 
	 */
	public Skill(int x, int y, int dx, int dy, int type, boolean active)
	{
		this.x = x;
		this.y = y;
		this.dx = dx;
		this.dy = dy;
		this.type = type;
		this.active = active;
		// Health depends on type and on GameCanvas.chapter at construction time, e.g. type 2 at
		// chapter 5 gets 80. Type 6 outside chapters 2–4 keeps health 0.
		switch(type) 
		{
		case 0: 
			health = 20; 
			break;
		case 1: 
			health = (GameCanvas.chapter < 5 ? 20 : 40); 
			break;
		case 2: 
			health = (GameCanvas.chapter < 5 ? 60 : 80); 
			break;
		case 3: 
			health = 20; 
			break;
		case 4: 
			health = (GameCanvas.chapter < 3 ? 40 : 60); 
			break;
		case 5: 
			health = (GameCanvas.chapter < 4 ? 40 : 80); 
			break;
		case 6: 
			if (GameCanvas.chapter == 2) 
				health = 200; 
			else if (GameCanvas.chapter == 3) 
				health = 300; 
			else if (GameCanvas.chapter == 4) 
				health = 400; 
			break;
		case 7: 
			health = 600; 
			break;
		default: 
			health = 20;
		}
	}
}
