// Stand-in for the host platform's import context (kd.bos): the options the user chose for the import.
package kd.bos.form.plugin.impt;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImportContext {

    private final Map<String, Object> option = new LinkedHashMap<>();

    public Map<String, Object> getOption() {
        return option;
    }
}
