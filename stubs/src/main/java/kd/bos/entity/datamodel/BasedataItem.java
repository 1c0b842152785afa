// Stand-in for the host platform's imported base data value (kd.bos): the field and the text (number) the import gave for it.
package kd.bos.entity.datamodel;

public class BasedataItem {

    private final String fieldKey;
    private final Object searchValue;

    public BasedataItem(String fieldKey, Object searchValue) {
        this.fieldKey = fieldKey;
        this.searchValue = searchValue;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public Object getSearchValue() {
        return searchValue;
    }
}
