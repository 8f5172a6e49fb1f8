// Part of the stand-in server that replaces the app's servers on this machine: its in-memory store.
// Tests read and change these fields directly (e.g. set Account.expireTime, add to Account.orders).
package standin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class Store {
    public static class Account {
        public int uid;
        public String email = "", pwd = "", uuid, inviteCode, invitedBy = "", goodsName = "";
        public int goodsId;
        /** End of membership, epoch seconds; starts at the creation time (no membership). */
        public volatile long expireTime = System.currentTimeMillis() / 1000;
        public final List<Order> orders = new CopyOnWriteArrayList<>();
    }

    public static class Order {
        public String payAmount, currency, goodsName;
        public int payType, state; // payType 1 Alipay, 2 WeChat, 3 PayPal, 4 Google; state 1 paid, 0 cancelled
        public long orderTime;     // epoch seconds

        public Order(String payAmount, int payType, String currency, String goodsName, long orderTime, int state) {
            this.payAmount = payAmount; this.payType = payType; this.currency = currency;
            this.goodsName = goodsName; this.orderTime = orderTime; this.state = state;
        }
    }

    public static class MailCode {
        public final String email, captchaId, code;
        public final long issued = System.nanoTime();
        MailCode(String email, String captchaId, String code) { this.email = email; this.captchaId = captchaId; this.code = code; }
    }

    public static class Feedback {
        public int star, type, source;
        public String content;
        public Account account; // null when sent without a known token
    }

    public static class Purchase {
        public String orderId, purchaseId, purchaseToken, signature, originalJson;
        public Account account;
    }

    public static class WsMessage {
        public final String path, text;
        WsMessage(String path, String text) { this.path = path; this.text = text; }
    }

    public final Map<String, Account> accounts = new ConcurrentHashMap<>();    // by (lower-case) email
    public final Map<String, Account> guests = new ConcurrentHashMap<>();      // guest/device accounts by uuid
    public final Map<String, Account> sessions = new ConcurrentHashMap<>();    // session token -> account
    public final Map<String, Account> resetTokens = new ConcurrentHashMap<>(); // one-time reset token -> account
    public final Map<String, MailCode> mailCodes = new ConcurrentHashMap<>();  // by captchaId
    public final Map<String, String> captchas = new ConcurrentHashMap<>();     // captchaId -> image text
    public final List<Feedback> feedback = new CopyOnWriteArrayList<>();
    public final List<Purchase> purchases = new CopyOnWriteArrayList<>();
    public final List<WsMessage> wsMessages = new CopyOnWriteArrayList<>();
    public final AtomicInteger nextUid = new AtomicInteger(1000);

    /** The code most recently issued for this email and not yet used, or null. */
    public String lastMailCode(String email) {
        MailCode last = null;
        for (MailCode m : mailCodes.values())
            if (m.email.equalsIgnoreCase(email) && (last == null || m.issued > last.issued)) last = m;
        return last == null ? null : last.code;
    }
}
