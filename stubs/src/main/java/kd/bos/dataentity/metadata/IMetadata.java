// Stand-in for the host platform's metadata interface (kd.bos): something with a name.
package kd.bos.dataentity.metadata;

public interface IMetadata {

    String getName();
}
