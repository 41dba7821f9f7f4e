/*
 * Pairs a log text with a category and maps each category to an Android display color and a
 * bracketed tag.
 */
package unnamed;

import android.graphics.Color;

public class LogMessage
{
    private String text;
    private LogCategory category;

    public LogMessage(LogCategory category, String text) {
        this.category = category;
        this.text = text;
    }

    public LogCategory getCategory() {
        return category;
    }

    public String getText() {
        return text;
    }

    public static int getCategoryColor(LogCategory category) {
        int color;
        // Color.parseColor accepts these color names. A null category throws NullPointerException
        // at the switch. The default branch keeps color definitely assigned, because Java does not
        // treat a switch statement over an enum as exhaustive.
        switch (category) {
            case Jitter:
                color = Color.parseColor("yellow");
                break;
            case Network:
                color = Color.parseColor("green");
                break;
            case Udp_Sequence:
                color = Color.parseColor("blue");
                break;

            default:
                color = Color.parseColor("white");
                break;
        }
        return color;
    }

    public static String getCategoryTag(LogCategory category) {
        String tag;

        // Each tag repeats its enum constant's name. "[Else]" appears only for a constant that has
        // no case of its own.
        switch (category) {
            case Jitter:
                tag = "[Jitter]";
                break;
            case Network:
                tag = "[Network]";
                break;
            case Udp_Sequence:
                tag = "[Udp_Sequence]";
                break;

            default:
                tag = "[Else]";
                break;
        }
        return tag;
    }

    public enum LogCategory
    {
        Jitter, Udp_Sequence, Network
    }
}
