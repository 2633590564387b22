/*
 * Models the push server's notification IQ and can also write it back out as XML. The fields are
 * plain strings, each set on its own, and getChildElementXML nests every field that is not null as
 * a separate element inside one notification element under NAMESPACE.
 */
package cn.garmefen.androidpn;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The push server's notification IQ: its child element notification with id, apiKey, title,
 * message and uri, as NotificationIQProvider reads them.
 */
public class NotificationIQ extends IQ {

    /**
     * ELEMENT_NAME and NAMESPACE together are the key that XmppManager registers its provider
     * under, so changing either stops incoming notifications from being parsed into this class.
     */
    public static final String ELEMENT_NAME = "notification";

    public static final String NAMESPACE = "androidpn:iq:notification";

    private String id;

    private String apiKey;

    private String title;

    private String message;

    private String uri;

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT_NAME).append(" xmlns=\"").append(NAMESPACE).append("\">");
        append(buf, "id", id);
        append(buf, "apiKey", apiKey);
        append(buf, "title", title);
        append(buf, "message", message);
        append(buf, "uri", uri);
        buf.append("</").append(ELEMENT_NAME).append(">");
        return buf.toString();
    }

    /**
     * A null field is left out entirely rather than written as an empty element. Values pass
     * through escapeForXML, so markup characters in a title or message cannot break the
     * surrounding element.
     */
    private static void append(StringBuilder buf, String name, String value) {
        if (value != null) {
            buf.append("<").append(name).append(">").append(StringUtils.escapeForXML(value)).append("</").append(name).append(">");
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
