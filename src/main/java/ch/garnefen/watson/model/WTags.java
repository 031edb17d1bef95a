/*
 * Holds one side-menu tag. Missing name or link become empty strings, and a missing is_front
 * becomes false.
 */
package ch.garnefen.watson.model;

import android.graphics.Color;

import ch.garnefen.watson.WUtils;

import org.json.JSONObject;

/**
 * One tag of the side menu, read from the server's tag JSON.
 */
public class WTags {
    public String tag;
    public int color;
    public String link;
    public boolean isFront;

    public static WTags jsonToVo(JSONObject json) {
        WTags vo = new WTags();
        vo.tag = json.optString("name");
        vo.link = json.optString("link");
        // Color.parseColor takes forms such as "#RRGGBB" or a color name, and throws
        // IllegalArgumentException on anything else.
        vo.color = Color.parseColor(json.optString("font_color"));
        vo.isFront = json.optBoolean("is_front", false);
        return vo;
    }

    public String getTagWithNonBreakingSpaces() {
        return WUtils.stringWithNonBreakingSpaces(tag);
    }
}
