// Stand-in for the urban transit client's FareData: a ticket price. No service.
package urban.transit.client.api.request.model;

public class FareData {
    public final String name;
    public final double price;
    public final String currency;

    public FareData(String name, double price, String currency) {
        this.name = name;
        this.price = price;
        this.currency = currency;
    }
}
