package net.priratix.eeventtii.pojos;

/**
 * The register.php request body: Gson writes the three fields as {"name","phone","email"}. The
 * phone is digits only, without the leading '+'.
 */
public class User {

    private String name;
    private String phone;
    private String email;

    public User(String name, String phone, String email) {
        this.name = name;
        this.phone = phone;
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }
}
