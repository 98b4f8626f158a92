package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.preference.PreferenceManager;
import java.io.IOException;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsonModelManagerTest {
    private static final String TYPE = "\"object-type\": \"" + Product.class.getName() + "\"";

    public static class Product {
        String name;
        int stock;
        double price;
        boolean available;
        List<Object> tags;
    }

    @Test
    public void readsEachObjectOfItsTypeWithTextNumberBooleanNullAndListFields() throws IOException {
        List<?> model = (List<?>) load("products.json", "[{" + TYPE + ", \"name\": \"Phone\", \"stock\": 3,"
                + " \"price\": 9.5, \"available\": true, \"tags\": [\"new\", \"red\"]},"
                + " {" + TYPE + ", \"name\": null, \"stock\": 0, \"price\": 2, \"available\": false, \"tags\": []}]");
        assertEquals(2, model.size());
        Product phone = (Product) model.get(0);
        assertEquals("Phone", phone.name);
        assertEquals(3, phone.stock);
        assertEquals(9.5, phone.price, 0);
        assertEquals(true, phone.available);
        assertEquals(List.of("new", "red"), phone.tags);
        Product productCase = (Product) model.get(1);
        assertEquals(2.0, productCase.price, 0);
        assertEquals(false, productCase.available);
        assertEquals(List.of(), productCase.tags);
    }

    @Test
    public void aFieldTheClassLacksFailsTheModel() {
        IOException e = assertThrows(IOException.class,
                () -> load("bad.json", "[{" + TYPE + ", \"colour\": \"red\"}]"));
        assertEquals("Cannot set field colour with value red", e.getMessage());
    }

    /** Reads the model as cached by an earlier download. */
    private static Object load(String fileName, String json) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("models." + fileName + ".json.model", json).commit();
        return new JsonModelManager(app, "models", fileName).getModel();
    }
}
