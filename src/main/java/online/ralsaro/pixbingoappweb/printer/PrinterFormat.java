/*
 * Wraps a string with fixed control-character sequences for printer output. Each static method
 * returns one short sequence. Each instance method returns a new PrinterFormat with a sequence
 * added, so calls chain without altering the original, and build returns the result.
 */
package online.ralsaro.pixbingoappweb.printer;

public class PrinterFormat {

    private String text;

    public PrinterFormat(String text) {
        this.text = text;
    }

    /**
     * Shares its first two characters with left; only the last one differs, 1 here versus 0.
     */
    public static String center() {
        String msg = new String();
        msg = msg + (char) 27;
        msg = msg + (char) 97;
        return msg + (char) 1;
    }

    public static String left() {
        String msg = new String();
        msg = msg + (char) 27;
        msg = msg + (char) 97;
        return msg + (char) 0;

    }

    /**
     * Shares its prefix with extraLargeFont and fontNormal; only the final character, 32, 48 or 0,
     * differs.
     */
    public static String largeFont() {
        String msg = new String();
        msg = msg + (char) 27;
        msg = msg + (char) 33;
        return msg + (char) 32;
    }

    public static String extraLargeFont() {
        String msg = new String();
        msg = msg + (char) 27;
        msg = msg + (char) 33;
        return msg + (char) 48;
    }

    public static String fontNormal() {
        String msg = new String();
        msg = msg + (char) 27;
        msg = msg + (char) 33;
        return msg + (char) 0;
    }

    public static String nextLine() {
        String msg = new String();
        msg = msg + (char) 10;
        return msg + (char) 13;
    }

    /* Initialize */
    public static String reset() {
        String msg = new String();
        msg = msg + (char) 27;
        return msg + (char) 64;
    }

    /**
     * Prepends, so the last alignment call in a chain comes first: text "A" chained through
     * setAlignLeft then setAlignCenter gives center()+left()+"A".
     */
    public PrinterFormat setAlignCenter() {
        return new PrinterFormat(center() + this.text);
    }

    public PrinterFormat setAlignLeft() {
        return new PrinterFormat(left() + this.text);
    }

    /**
     * Appends fontNormal so text added after this segment is printed at the normal size.
     */
    public PrinterFormat setFontLarge() {
        return new PrinterFormat(largeFont() + this.text + fontNormal());
    }

    public PrinterFormat setFontExtraLarge() {
        return new PrinterFormat(extraLargeFont() + this.text + fontNormal());
    }

    public PrinterFormat setFontNormal() {
        return new PrinterFormat(fontNormal() + this.text);
    }

    /**
     * Unlike the other setters, this one appends.
     */
    public PrinterFormat setNextLine() {
        return new PrinterFormat(this.text + nextLine());
    }

    public String build() {
        return this.text;
    }


}
