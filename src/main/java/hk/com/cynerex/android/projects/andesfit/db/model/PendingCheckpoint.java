/*
 * Stores a queued record identified by a code, with a name, four free-form string slots, an
 * integer frequency and the time it was created. ORMLite generates the id and keeps createdAt as a
 * numeric column. The two ordinary constructors stamp createdAt with the current time. The parcel
 * constructor instead takes every field, createdAt included, from data written by writeToParcel,
 * and it relies on the same field order in both methods.
 */
package hk.com.cynerex.android.projects.andesfit.db.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class PendingCheckpoint implements Parcelable {

    /**
     * ORMLite generates this value on insert. Until then it stays 0, and a parcel of an unsaved
     * object carries that 0.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String code;

    @DatabaseField
    private String name;

    @DatabaseField
    private String arbitraryProperty1;

    @DatabaseField
    private String arbitraryProperty2;

    @DatabaseField
    private String arbitraryProperty3;

    @DatabaseField
    private String arbitraryProperty4;

    /**
     * Defaults to 0 until set; nothing in this class changes it.
     */
    @DatabaseField
    private int frequency;

    /**
     * DATE_LONG stores the time as epoch milliseconds in a numeric column rather than as a
     * formatted date string.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date createdAt;

    /**
     * ORMLite builds loaded rows through this constructor and then assigns the stored columns, so
     * the current time set here lasts only for newly created objects.
     */
    public PendingCheckpoint() {
        this.createdAt = new Date();
    }

    public PendingCheckpoint(String code) {
        this.createdAt = new Date();
        this.code = code;
    }

    /**
     * Does not stamp a time itself; createdAt comes entirely from the parcel, and it is null if
     * the sender's was null.
     */
    public PendingCheckpoint(Parcel in) {
        readFromParcel(in);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getArbitraryProperty1() {
        return arbitraryProperty1;
    }

    public void setArbitraryProperty1(String arbitraryProperty1) {
        this.arbitraryProperty1 = arbitraryProperty1;
    }

    public String getArbitraryProperty2() {
        return arbitraryProperty2;
    }

    public void setArbitraryProperty2(String arbitraryProperty2) {
        this.arbitraryProperty2 = arbitraryProperty2;
    }

    public String getArbitraryProperty3() {
        return arbitraryProperty3;
    }

    public void setArbitraryProperty3(String arbitraryProperty3) {
        this.arbitraryProperty3 = arbitraryProperty3;
    }

    public String getArbitraryProperty4() {
        return arbitraryProperty4;
    }

    public void setArbitraryProperty4(String arbitraryProperty4) {
        this.arbitraryProperty4 = arbitraryProperty4;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public static final Creator<PendingCheckpoint> CREATOR = new Creator<PendingCheckpoint>() {
        @Override
        public PendingCheckpoint createFromParcel(Parcel in) {
            return new PendingCheckpoint(in);
        }

        @Override
        public PendingCheckpoint[] newArray(int size) {
            return new PendingCheckpoint[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here is the parcel format. readFromParcel must read the same types in the same
     * sequence, or every later field picks up the wrong bytes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(code);
        dest.writeString(name);
        dest.writeString(arbitraryProperty1);
        dest.writeString(arbitraryProperty2);
        dest.writeString(arbitraryProperty3);
        dest.writeString(arbitraryProperty4);
        dest.writeInt(frequency);
        // The Date is written with Java serialization, which allows createdAt to be null.
        dest.writeSerializable(createdAt);
    }

    private void readFromParcel(Parcel in) {
        this.id = in.readInt();
        this.code = in.readString();
        this.name = in.readString();
        this.arbitraryProperty1 = in.readString();
        this.arbitraryProperty2 = in.readString();
        this.arbitraryProperty3 = in.readString();
        this.arbitraryProperty4 = in.readString();
        this.frequency = in.readInt();
        // The cast matches the Date written by writeSerializable in writeToParcel.
        this.createdAt = (Date) in.readSerializable();
    }
}
