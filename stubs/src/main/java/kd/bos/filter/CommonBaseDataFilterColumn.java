/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.filter;

/** A common filter column over a base-data field. */
public class CommonBaseDataFilterColumn extends CommonFilterColumn {
    private String entryEntity;

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }
}
