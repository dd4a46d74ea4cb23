package navtypes;

import java.nio.charset.StandardCharsets;

/**
 * The search conditions of a search-destination call: street, city and postal code, each a
 * NUL-terminated UTF-8 string in that order. A missing field reads as "".
 */
public class ParamBlock {
    private final String[] fields = {"", "", ""};

    public void parse(byte[] data) {
        int start = 0;
        for (int i = 0; i < fields.length && start < data.length; i++) {
            int end = start;
            while (end < data.length && data[end] != 0)
                end++;
            fields[i] = new String(data, start, end - start, StandardCharsets.UTF_8);
            start = end + 1;
        }
    }

    public String getStreet() {
        return fields[0];
    }

    public String getCity() {
        return fields[1];
    }

    public String getPostalCode() {
        return fields[2];
    }
}
