/*
 * Stand-in for the Facebook Android SDK 4.x (com.facebook.share.Sharer): the result of a share, with
 * the id of the post (null when the share gave none).
 */
package com.facebook.share;

public interface Sharer {
    class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }
}
