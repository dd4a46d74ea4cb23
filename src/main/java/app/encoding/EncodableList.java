/*
 * Wraps a plain List through the fromList factory, and builds a JSON encoder set up by
 * EncoderConfig.CONFIGURATOR that leaves null values out of its output.
 */
package app.encoding;

import com.google.firebase.encoders.DataEncoder;
import com.google.firebase.encoders.json.JsonDataEncoderBuilder;

import java.util.List;

public abstract class EncodableList {
    public abstract List getItems();

    public static EncodableList fromList(List items) {
        return new ListEncodableList(items);
    }

    public static DataEncoder jsonEncoder() {
        return new JsonDataEncoderBuilder()
            .configureWith(EncoderConfig.CONFIGURATOR)
            .ignoreNullValues(true)
            .build();
    }
}
