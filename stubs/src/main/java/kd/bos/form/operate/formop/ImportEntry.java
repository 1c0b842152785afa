// Stand-in for the host platform's entry import operation (kd.bos).
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class ImportEntry extends FormOperate {

    public ImportEntry(String operateKey) {
        super(operateKey);
    }
}
