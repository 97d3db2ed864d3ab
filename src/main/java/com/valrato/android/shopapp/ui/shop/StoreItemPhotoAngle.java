/*
 * Angles a store item photo can show, each paired with the lowercase word that toPieceOfUrl
 * returns for building its URL.
 */
package com.valrato.android.shopapp.ui.shop;

public enum StoreItemPhotoAngle {
    FRONT("front"), SIDE("side"), BACK("back"), BOTTOM("bottom"),
    SCALE("scale"), CART("cart"), QUARTER("quarter"), TOP("top");

    private String urlPart;

    private StoreItemPhotoAngle(String s) {
        this.urlPart = s;
    }

    public String toPieceOfUrl() {
        return urlPart;
    }
}
