// Stand-in for the maker's panel library: one object (a group of partitions).
package pl.bralelix.integra.model;

public class PartitionObjectModel extends AbstractModel {

    public PartitionObjectModel(int number) {
        super(number, null);
    }
}
