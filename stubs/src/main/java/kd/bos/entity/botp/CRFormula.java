// Stand-in for the host platform's conversion formula (kd.bos): an expression over source bill fields and its description.
package kd.bos.entity.botp;

import java.io.Serializable;

public class CRFormula implements Serializable {

    private String expression;
    private String exprDesc;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }
}
