package com.pelrenor.iptv;

/**
 * A video player the user can choose, identified by the id PlayerLauncher understands.
 */
public class Player {

    private int id;
    private String name;
    private int iconRes;

    public Player(int id, String name, int iconRes) {
        this.id = id;
        this.name = name;
        this.iconRes = iconRes;
    }

    public Player(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getIconRes() {
        return iconRes;
    }
}
