// Stand-in for the host platform's expression parser (kd.bos): finds the field paths an expression reads.
package kd.bos.entity.formula;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalcExprParser {

    private static final Pattern NAME = Pattern.compile("\"[^\"]*\"|'[^']*'|([A-Za-z_][A-Za-z0-9_]*(?:\\.[A-Za-z_][A-Za-z0-9_]*)*)(\\s*\\()?");

    /** The variables (field paths such as entry.material.name) of the expression, in order, without function names and string literals. */
    public static String[] getExprVariables(String expression) {
        Set<String> variables = new LinkedHashSet<>();
        Matcher m = NAME.matcher(expression == null ? "" : expression);
        while (m.find()) {
            if (m.group(1) != null && m.group(2) == null && !m.group(1).matches("(?i)and|or|not|true|false|null")) {
                variables.add(m.group(1));
            }
        }
        return variables.toArray(new String[0]);
    }
}
