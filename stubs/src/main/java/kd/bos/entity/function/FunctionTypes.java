// Stand-in for the host platform's formula function catalogue (kd.bos): the functions a formula may call, as XML for the formula dialog.
package kd.bos.entity.function;

import java.util.Arrays;
import java.util.List;

public class FunctionTypes {

    private final List<String> functions = Arrays.asList("IF", "ISNULL", "ROUND", "SUBSTRING", "CONCAT", "TODAY");

    public static FunctionTypes get() {
        return new FunctionTypes();
    }

    public List<String> getFunctions() {
        return functions;
    }

    public static String serializeToXML(FunctionTypes functionTypes) {
        StringBuilder xml = new StringBuilder("<FunctionTypes>");
        for (String f : functionTypes.getFunctions()) {
            xml.append("<Function Name=\"").append(f).append("\"/>");
        }
        return xml.append("</FunctionTypes>").toString();
    }
}
