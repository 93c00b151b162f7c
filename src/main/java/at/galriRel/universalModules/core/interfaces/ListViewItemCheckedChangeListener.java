package at.galriRel.universalModules.core.interfaces;

/**
 * @description: Interface für Callback wenn eine ListView CheckBox veraendert wurde
 */
public interface ListViewItemCheckedChangeListener {
    /**
     * @param index: Index der veraenderten CheckBox
     * @param checked: checked Wert der CheckBox
     */
    public void onCheckedChanged(int index, boolean checked);
}
