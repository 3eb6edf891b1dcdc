/*
 * Builds the body of a request that uploads a batch of checkpoints. Each checkpoint is either
 * copied from a locally stored PendingCheckpoint or filled through its setters. The outer list
 * starts null and is created by the first addCheckpoint call, so a request nobody adds to carries
 * no checkpoint list at all.
 */
package hk.com.cynerex.android.projects.andesfit.api.request;

import hk.com.cynerex.android.projects.andesfit.db.model.PendingCheckpoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CheckpointCreateRequest extends BaseRequest {
    private List<Checkpoint> checkpoints;

    public void setCheckpoints(List<Checkpoint> checkpoints) {
        this.checkpoints = checkpoints;
    }

    /**
     * Creates the list lazily. After setCheckpoints, later additions go into the caller's own list
     * instance, and duplicates are kept.
     */
    public void addCheckpoint(Checkpoint checkpoint) {
        if (checkpoints == null) {
            checkpoints = new ArrayList<>();
        }
        checkpoints.add(checkpoint);
    }

    public static class Checkpoint {
        private String code;
        private String name;
        private List<String> arbitraryProperties;
        private int frequency;
        private Date occurredAt;

        public Checkpoint() {
        }

        /**
         * Copies one pending record. occurredAt has no setter, so this constructor is the only
         * place that fills it, from the record's creation time.
         */
        public Checkpoint(PendingCheckpoint data) {
            this.code = data.getCode();
            this.name = data.getName();

            // The four optional properties are copied in order, and copying stops at the first
            // null, so any value after a gap is dropped. With 1 = "a", 2 = null and 3 = "c" the
            // list is ["a"]; with all four null the list is empty but never null.
            this.arbitraryProperties = new ArrayList<>();
            if (data.getArbitraryProperty1() != null) {
                this.arbitraryProperties.add(data.getArbitraryProperty1());
                if (data.getArbitraryProperty2() != null) {
                    this.arbitraryProperties.add(data.getArbitraryProperty2());
                    if (data.getArbitraryProperty3() != null) {
                        this.arbitraryProperties.add(data.getArbitraryProperty3());
                        if (data.getArbitraryProperty4() != null) {
                            this.arbitraryProperties.add(data.getArbitraryProperty4());
                        }
                    }
                }
            }

            this.frequency = data.getFrequency();
            this.occurredAt = data.getCreatedAt();
        }

        public void setCode(String code) {
            this.code = code;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setArbitraryProperties(List<String> arbitraryProperties) {
            this.arbitraryProperties = arbitraryProperties;
        }

        public void setFrequency(int frequency) {
            this.frequency = frequency;
        }
    }
}
