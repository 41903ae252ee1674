import java.util.Vector;

/**
 * A mechanism's trigger cell and the cells it changes, in the order the stage data lists them.
 */
class Zone
{
	int col;
	int row;
	Vector cells = new Vector();

	Zone(int col, int row)
	{
		this.col = col;
		this.row = row;
	}

	void addCell(Cell cell)
	{
		cells.addElement(cell);
	}
}
