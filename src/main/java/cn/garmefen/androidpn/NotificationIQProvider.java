/*
 * Turns the child elements of a push notification IQ into a NotificationIQ. It reads the id,
 * apiKey, title, message and uri values and skips any other tag until it reaches the closing
 * notification tag.
 */
package cn.garmefen.androidpn;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class NotificationIQProvider implements IQProvider {

    public NotificationIQProvider() {
        super();
    }

    /**
     * 解析IQ Provider，返回一个NotificationIQ 对象
     */
    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        // Each setter is called only for a child tag that actually appears, so a tag missing from
        // the packet leaves that value untouched.
        NotificationIQ notification = new NotificationIQ();
        boolean done = false;
        while (!done) {
            // nextText returns an element's text and leaves the parser on that element's end tag.
            // Because of this, the END_TAG branch below only ends the loop at the tag named
            // notification, not at the end tags of id, title and the rest.
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if ("id".equals(parser.getName())) {
                    notification.setId(parser.nextText());
                } else if ("apiKey".equals(parser.getName())) {
                    notification.setApiKey(parser.nextText());
                } else if ("title".equals(parser.getName())) {
                    notification.setTitle(parser.nextText());
                } else if ("message".equals(parser.getName())) {
                    notification.setMessage(parser.nextText());
                } else if ("uri".equals(parser.getName())) {
                    notification.setUri(parser.nextText());
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("notification".equals(parser.getName())) {
                    done = true;
                }
            }
        }

        // The object is returned as soon as the closing notification tag is reached, with whatever
        // fields were seen by then.
        return notification;
    }

}
