package jeus.util.message;

/** Stand-in for the utility library's message bundles: a message id here is its own text. */
public class JeusMessageBundles {
    public static String getMessage(String messageId) {
        return messageId;
    }
}
