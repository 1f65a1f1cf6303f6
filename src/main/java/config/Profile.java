package config;

public class Profile {
    // Certificate text rather than the path of a certificate file.
    public static boolean isInlineCertificate(String source) {
        return source.contains("-----BEGIN");
    }
}
