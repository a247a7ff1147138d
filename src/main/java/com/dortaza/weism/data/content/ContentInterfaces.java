/*
 * Groups six contracts a content item can implement: formatted and collapsed text for display, raw
 * title and content, text for forwarding, forwarding by mail, quoting in a reply, and sharing.
 * Callers can then ask for one ability alone. The class holds no state and only nests these
 * interfaces.
 */
package com.dortaza.weism.data.content;

public abstract class ContentInterfaces {
    public static interface Displayable {
        public String getFormattedTitle();

        public CharSequence getFormattedContent();

        public CharSequence getCollapseContent();

    }

    public static interface Rawable {
        public String getRawContent();

        public String getRawTitle();
    }

    public static interface Forwardable {
        public String getTitleInForward();

        public String getContentInForward();
    }

    public static interface ForwardMailable {
        public String getTitleInForwardMail();

        public String getContentInForwardMail();
    }

    public static interface Referable {
        String getContentInRefer();

        String getTitleInRefer();
    }

    public static interface Sharable {
        /**
         * Length limit of 80 that implementers can use for shared text.
         */
        int MAX_SHARE_LENGTH = 80;

        String getShareContent();

        String getShareTitle();

        boolean canShareView();
    }
}
