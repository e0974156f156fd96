/*
 * Record of one goods entry's id, price, name, stackable flag and category; sellable starts false
 * and can be set through its public field.
 */
package app.game;

public final class GoodsInfo {
    
    public GoodsInfo(int id, int price, String name, boolean stackable, byte category) {
        this.sellable = false;
        this.stackable = false;
    	this.id = id;
        this.price = price;
        this.name = name;
        this.stackable = stackable;
        this.category = category;
    }
    
    int id;
    public int price;
    public boolean sellable;
    public String name;
    public byte category;
    boolean stackable;
}
