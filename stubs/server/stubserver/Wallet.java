// Stands in for the backend's recharge data: the products on sale and the Alipay / WeChat Pay orders, credited to the user's balance once the payment service reports them paid.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Held by BackendState (reset with it); DiscoveryEndpoints reads and writes it under the state's lock. */
public final class Wallet {

    public static final class Product {
        public final String productId;
        /** Price in fen; coins bought, and the coins given on top (rewardKind 1: on the first recharge only). */
        public final int price;
        public final int name;
        public final int send;
        public final int rewardKind;

        Product(String productId, int price, int name, int send, int rewardKind) {
            this.productId = productId;
            this.price = price;
            this.name = name;
            this.send = send;
            this.rewardKind = rewardKind;
        }
    }

    public static final class Order {
        public final String orderId;
        /** "ali" or "wechat". */
        public final String channel;
        public final int userId;
        public final Product product;
        public boolean paid;

        Order(String orderId, String channel, int userId, Product product) {
            this.orderId = orderId;
            this.channel = channel;
            this.userId = userId;
            this.product = product;
        }
    }

    private final Map<String, Product> products = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private int nextOrder;

    synchronized void reset() {
        products.clear();
        orders.clear();
        nextOrder = 1;
    }

    public synchronized Product addProduct(String productId, int price, int coins, int send, int rewardKind) {
        Product product = new Product(productId, price, coins, send, rewardKind);
        products.put(productId, product);
        return product;
    }

    public synchronized List<Product> products() {
        return new ArrayList<>(products.values());
    }

    synchronized Product product(String productId) {
        return products.get(productId);
    }

    synchronized Order newOrder(String channel, int userId, Product product) {
        Order order = new Order(channel + "-" + nextOrder++, channel, userId, product);
        orders.put(order.orderId, order);
        return order;
    }

    public synchronized Order order(String orderId) {
        return orderId == null ? null : orders.get(orderId);
    }

    public synchronized List<Order> orders() {
        return new ArrayList<>(orders.values());
    }

    /** The coins an order brings: the product's, plus its bonus unless that is for a first recharge and the user paid before. */
    synchronized int coins(Order order) {
        boolean paidBefore = false;
        for (Order o : orders.values()) {
            paidBefore |= o != order && o.paid && o.userId == order.userId;
        }
        return order.product.name + (order.product.rewardKind == 1 && paidBefore ? 0 : order.product.send);
    }
}
