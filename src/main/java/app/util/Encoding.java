package app.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class Encoding {
    public static final Charset CHARSET = StandardCharsets.UTF_8;
}
