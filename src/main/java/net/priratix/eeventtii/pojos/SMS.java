package net.priratix.eeventtii.pojos;

/**
 * The verify_sms.php request body: Gson writes it as {"phone","code"}.
 */
public class SMS {

    private String phone;
    private int code;

    public SMS(String phone, int code) {
        this.phone = phone;
        this.code = code;
    }
}
