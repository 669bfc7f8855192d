package unnamed;

public class Region {
    private int x;
    private int y;
    private int width;
    private int height;
    private int id;


    public Region(int id, int x, int y, int width, int height) {
        this.id = -1;

        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.id = id;
    }


    public boolean contains(int x, int y) {
        // Edges are inclusive: x 10 with width 20 accepts 10 through 30, which is 21 columns.
        if (x >= this.x && y >= this.y && x <= this.x + this.width && y <= this.y + this.height) return true;

        return false;
    }


    public int getId() {
        return this.id;
    }
}
