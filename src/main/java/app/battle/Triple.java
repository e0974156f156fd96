package app.battle;

/**
 * Mutable holder of three ints; the constructor's -1 defaults are immediately replaced by its
 * arguments.
 */
public final class Triple
{
    public int first;
    public int second;
    public int third;

    public Triple(int a, int b, int c)
    {
        this.first = -1;
        this.second = -1;
        this.third = -1;
        this.first = a;
        this.second = b;
        this.third = c;
    }
}
