// Stand-in for the Google Play services client (Google Fit), which is not served: only the members
// this app calls.
package com.google.android.gms.fitness.data;

import android.content.Context;

/**
 * Where data comes from: the app package, the kind of data and raw or derived.
 */
public final class DataSource {
    public static final int TYPE_RAW = 0;
    public static final int TYPE_DERIVED = 1;

    private String appPackageName;
    private DataType dataType;
    private int type;

    private DataSource() {
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public DataType getDataType() {
        return dataType;
    }

    public int getType() {
        return type;
    }

    public static final class Builder {
        private final DataSource dataSource = new DataSource();

        public Builder setAppPackageName(String packageName) {
            dataSource.appPackageName = packageName;
            return this;
        }

        public Builder setAppPackageName(Context context) {
            return setAppPackageName(context.getPackageName());
        }

        public Builder setDataType(DataType dataType) {
            dataSource.dataType = dataType;
            return this;
        }

        public Builder setType(int type) {
            dataSource.type = type;
            return this;
        }

        /**
         * The real build rejects an unset data type or type; here type defaults to raw.
         */
        public DataSource build() {
            return dataSource;
        }
    }
}
