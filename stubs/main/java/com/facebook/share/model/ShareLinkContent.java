// Stand-in for the Facebook SDK share content, which is not served: only the members this app
// calls. See com.facebook.share.widget.ShareDialog.
package com.facebook.share.model;

/**
 * What a share posts: here only the quoted text.
 */
public final class ShareLinkContent {
    private final String quote;

    private ShareLinkContent(Builder builder) {
        this.quote = builder.quote;
    }

    public String getQuote() {
        return quote;
    }

    public static final class Builder {
        private String quote;

        public Builder setQuote(String quote) {
            this.quote = quote;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
