/*
 * Static tile arrays shared by the whole game, one set per map layer; nothing here allocates or
 * fills them.
 */
package com.valvotia.map;

/**
 * 地图动态数据类
 */
public final class MapData {
    /**
     * 动画地图块数据
     */
    public static short effectTiles[][][];
    public static short tileIndex[][];
    /**
     * 对象地图块数据
     */
    public static short objectTiles[][][];
    /**
     * 地殻地图数据
     */
    public static short groundTiles[][][];
    /**
     * 碰撞地图数据
     */
    public static short collisionTiles[][][];
}
