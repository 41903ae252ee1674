/**
 * One cell of the tile map, by column and row.
 */
class Cell
{
	int col;
	int row;

	Cell(int col, int row)
	{
		this.col = col;
		this.row = row;
	}
}
