/*
 * Maps an enquete send result to a string resource id for the result dialogs. A "reset" send gets
 * the reset error or reset success text whatever the status, and any other type is treated as an
 * answer.
 */
package jp.co.welrirel.hms.smartlink.enquete;

import jp.co.welrirel.hms.smartlink.asean.R;

class DefaultEnqueteMessages extends EnqueteMessages {
    @Override
    int getErrorMessageId(int statusCode, String sendEnqueteType) {
        switch (sendEnqueteType) {
            case "reset":
                return R.string.send_enquete_reset_error_common;
            case "answer":
            default:
                // For answers, 409 and 410 get their own texts; any other status, e.g. 500, falls
                // out of both switches to the common answer error.
                switch (statusCode) {
                    case 409:
                        return R.string.send_enquete_answer_error_conflict;
                    case 410:
                        return R.string.send_enquete_answer_error_expired;
                }
        }
        return R.string.send_enquete_answer_error_common;
    }

    @Override
    int getSuccessMessageId(int statusCode, String sendEnqueteType) {
        switch(sendEnqueteType) {
            case "reset":
                return R.string.send_enquete_reset_success;
        }
        return R.string.send_enquete_answer_success;
    }
}
