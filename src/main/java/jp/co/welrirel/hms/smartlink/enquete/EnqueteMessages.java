/*
 * Picks the message set by enquete type: "sleep_feedback" gets SleepFeedbackEnqueteMessages and
 * any other non-null type gets DefaultEnqueteMessages, while a null type throws
 * NullPointerException from the string switch.
 */
package jp.co.welrirel.hms.smartlink.enquete;

abstract class EnqueteMessages {
    abstract int getErrorMessageId(int statusCode, String sendEnqueteType);
    abstract int getSuccessMessageId(int statusCode, String sendEnqueteType);

    static EnqueteMessages forType(String type) {
        switch(type) {
            default:
                return new DefaultEnqueteMessages();
            case "sleep_feedback":
                return new SleepFeedbackEnqueteMessages();
        }
    }
}
