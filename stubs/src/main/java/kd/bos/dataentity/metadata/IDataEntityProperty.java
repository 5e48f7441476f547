/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {
}
