// Stand-in for the app's string decoder: it decodes nothing and gives back the text it is handed,
// so every hidden string in the code reads as the empty string it holds.
package text;

public class StringDecoder {
    public static String decode(String text, String key) {
        return text;
    }
}
