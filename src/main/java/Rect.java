/**
 * A rectangle: position and size in pixels, or a source region of a sprite sheet.
 */
class Rect
{
	int x;
	int y;
	int width;
	int height;

	Rect(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
