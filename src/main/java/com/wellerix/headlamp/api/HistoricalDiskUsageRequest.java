/*
 * Holds one request for historical disk usage as a Thrift struct with six numbered fields, and
 * converts it to and from any Thrift protocol. Callers fill the public fields directly or through
 * chained setters, then write() emits each present field with its id and wire type and ends with a
 * stop marker. read() consumes fields in any order until that marker, dispatching on id and wire
 * type and skipping anything it does not know. Object fields count as set when non-null, while the
 * two long dates keep their presence in a shared BitSet. Java serialization goes through the same
 * read and write using the compact protocol.
 */
package com.wellerix.headlamp.api;

import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.meta_data.EnumMetaData;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TIOStreamTransport;

public class HistoricalDiskUsageRequest implements TBase<HistoricalDiskUsageRequest, HistoricalDiskUsageRequest._Fields>, java.io.Serializable, Cloneable {
  /**
   * The struct name goes to writeStructBegin, and each field descriptor pairs a name, a wire type
   * and an id; those ids must match the _Fields constants and the read() switch, or written fields
   * will be skipped on reading.
   */
  private static final TStruct STRUCT_DESC = new TStruct("HistoricalDiskUsageRequest");

  private static final TField USAGE_TYPE_FIELD_DESC = new TField("usageType", TType.I32, (short)1);
  private static final TField START_DATE_FIELD_DESC = new TField("startDate", TType.I64, (short)2);
  private static final TField END_DATE_FIELD_DESC = new TField("endDate", TType.I64, (short)3);
  private static final TField TIME_UNIT_FIELD_DESC = new TField("timeUnit", TType.I32, (short)4);
  private static final TField HDFS_NAME_FIELD_DESC = new TField("hdfsName", TType.STRING, (short)5);
  private static final TField NAMESERVICE_FIELD_DESC = new TField("nameservice", TType.STRING, (short)6);

  public DiskUsageType usageType;
  /**
   * The two dates are primitives, so zero cannot mark them absent; presence lives in bits 0 and 1
   * of __isset_bit_vector. The setters update those bits, but assigning the public field directly
   * does not.
   */
  public long startDate;
  public long endDate;
  public HistogramTimeUnit timeUnit;
  public String hdfsName;
  /**
   * nameservice is the only field marked OPTIONAL in metaDataMap, and toString leaves it out
   * entirely when it is null.
   */
  public String nameservice;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    /**
     * @see DiskUsageType
     */
    USAGE_TYPE((short)1, "usageType"),
    START_DATE((short)2, "startDate"),
    END_DATE((short)3, "endDate"),
    /**
     * @see HistogramTimeUnit
     */
    TIME_UNIT((short)4, "timeUnit"),
    HDFS_NAME((short)5, "hdfsName"),
    NAMESERVICE((short)6, "nameservice");

    /**
     * Filled once in the static block from every constant's field name, so findByName is a single
     * map lookup that returns null for an unknown name.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Maps wire ids 1 to 6 to constants; any other id returns null, which read() treats as a
      // field to skip rather than an error.
      switch(fieldId) {
        case 1: // USAGE_TYPE
          return USAGE_TYPE;
        case 2: // START_DATE
          return START_DATE;
        case 3: // END_DATE
          return END_DATE;
        case 4: // TIME_UNIT
          return TIME_UNIT;
        case 5: // HDFS_NAME
          return HDFS_NAME;
        case 6: // NAMESERVICE
          return NAMESERVICE;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // For example, findByThriftIdOrThrow(7) finds no constant and throws
      // IllegalArgumentException with "Field 7 doesn't exist!".
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      return byName.get(name);
    }

    /**
     * Both values are fixed per constant at enum creation and never change afterwards.
     */
    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    public short getThriftFieldId() {
      return _thriftId;
    }

    public String getFieldName() {
      return _fieldName;
    }
  }

  // isset id assignments
  private static final int __STARTDATE_ISSET_ID = 0;
  /**
   * Bit positions inside __isset_bit_vector for the two primitive fields; the vector is sized for
   * exactly these two bits.
   */
  private static final int __ENDDATE_ISSET_ID = 1;
  private BitSet __isset_bit_vector = new BitSet(2);

  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // The EnumMap is keyed by _Fields and ordered like the enum; it is wrapped unmodifiable and
    // then registered with FieldMetaData under this class, so Thrift's reflective utilities can
    // find the field metadata by class.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.USAGE_TYPE, new FieldMetaData("usageType", TFieldRequirementType.DEFAULT, 
        new EnumMetaData(TType.ENUM, DiskUsageType.class)));
    tmpMap.put(_Fields.START_DATE, new FieldMetaData("startDate", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.END_DATE, new FieldMetaData("endDate", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.TIME_UNIT, new FieldMetaData("timeUnit", TFieldRequirementType.DEFAULT, 
        new EnumMetaData(TType.ENUM, HistogramTimeUnit.class)));
    tmpMap.put(_Fields.HDFS_NAME, new FieldMetaData("hdfsName", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.NAMESERVICE, new FieldMetaData("nameservice", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(HistoricalDiskUsageRequest.class, metaDataMap);
  }

  public HistoricalDiskUsageRequest() {
  }

  /**
   * Sets the five non-optional fields and marks both dates as set, so isSetStartDate and
   * isSetEndDate return true even when 0 is passed; nameservice stays null.
   */
  public HistoricalDiskUsageRequest(
    DiskUsageType usageType,
    long startDate,
    long endDate,
    HistogramTimeUnit timeUnit,
    String hdfsName)
  {
    this();
    this.usageType = usageType;
    this.startDate = startDate;
    setStartDateIsSet(true);
    this.endDate = endDate;
    setEndDateIsSet(true);
    this.timeUnit = timeUnit;
    this.hdfsName = hdfsName;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public HistoricalDiskUsageRequest(HistoricalDiskUsageRequest other) {
    // Clearing and then OR-ing gives this object exactly the other object's isset bits, so date
    // presence is copied before the values.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    if (other.isSetUsageType()) {
      this.usageType = other.usageType;
    }
    // Dates are copied whether or not they are set, because their presence is already carried over
    // by the bits above.
    this.startDate = other.startDate;
    this.endDate = other.endDate;
    if (other.isSetTimeUnit()) {
      this.timeUnit = other.timeUnit;
    }
    // Strings are immutable, so sharing the reference is enough for a deep copy of the name
    // fields.
    if (other.isSetHdfsName()) {
      this.hdfsName = other.hdfsName;
    }
    if (other.isSetNameservice()) {
      this.nameservice = other.nameservice;
    }
  }

  public HistoricalDiskUsageRequest deepCopy() {
    return new HistoricalDiskUsageRequest(this);
  }

  /**
   * Returns the object to its default-constructed state: null object fields, both dates zero and
   * both isset bits off.
   */
  public void clear() {
    this.usageType = null;
    setStartDateIsSet(false);
    this.startDate = 0;
    setEndDateIsSet(false);
    this.endDate = 0;
    this.timeUnit = null;
    this.hdfsName = null;
    this.nameservice = null;
  }

  /**
   * 
   * @see DiskUsageType
   */
  public DiskUsageType getUsageType() {
    return this.usageType;
  }

  /**
   * 
   * @see DiskUsageType
   */
  public HistoricalDiskUsageRequest setUsageType(DiskUsageType usageType) {
    this.usageType = usageType;
    return this;
  }

  public void unsetUsageType() {
    this.usageType = null;
  }

  /** Returns true if field usageType is set (has been assigned a value) and false otherwise */
  public boolean isSetUsageType() {
    return this.usageType != null;
  }

  /**
   * For object fields presence means non-null, so passing true does nothing and only false changes
   * state, by nulling the field.
   */
  public void setUsageTypeIsSet(boolean value) {
    if (!value) {
      this.usageType = null;
    }
  }

  public long getStartDate() {
    return this.startDate;
  }

  public HistoricalDiskUsageRequest setStartDate(long startDate) {
    this.startDate = startDate;
    setStartDateIsSet(true);
    return this;
  }

  /**
   * Only the bit is cleared; startDate keeps its old value, getStartDate still returns it and
   * write() still emits it.
   */
  public void unsetStartDate() {
    __isset_bit_vector.clear(__STARTDATE_ISSET_ID);
  }

  /** Returns true if field startDate is set (has been assigned a value) and false otherwise */
  public boolean isSetStartDate() {
    return __isset_bit_vector.get(__STARTDATE_ISSET_ID);
  }

  /**
   * Directly sets or clears bit 0 without touching startDate itself.
   */
  public void setStartDateIsSet(boolean value) {
    __isset_bit_vector.set(__STARTDATE_ISSET_ID, value);
  }

  public long getEndDate() {
    return this.endDate;
  }

  public HistoricalDiskUsageRequest setEndDate(long endDate) {
    this.endDate = endDate;
    setEndDateIsSet(true);
    return this;
  }

  public void unsetEndDate() {
    // Same as unsetStartDate: clears bit 1 only, leaving the endDate value in place.
    __isset_bit_vector.clear(__ENDDATE_ISSET_ID);
  }

  /** Returns true if field endDate is set (has been assigned a value) and false otherwise */
  public boolean isSetEndDate() {
    return __isset_bit_vector.get(__ENDDATE_ISSET_ID);
  }

  public void setEndDateIsSet(boolean value) {
    __isset_bit_vector.set(__ENDDATE_ISSET_ID, value);
  }

  /**
   * 
   * @see HistogramTimeUnit
   */
  public HistogramTimeUnit getTimeUnit() {
    return this.timeUnit;
  }

  /**
   * 
   * @see HistogramTimeUnit
   */
  public HistoricalDiskUsageRequest setTimeUnit(HistogramTimeUnit timeUnit) {
    this.timeUnit = timeUnit;
    return this;
  }

  public void unsetTimeUnit() {
    this.timeUnit = null;
  }

  /** Returns true if field timeUnit is set (has been assigned a value) and false otherwise */
  public boolean isSetTimeUnit() {
    return this.timeUnit != null;
  }

  public void setTimeUnitIsSet(boolean value) {
    if (!value) {
      this.timeUnit = null;
    }
  }

  public String getHdfsName() {
    return this.hdfsName;
  }

  public HistoricalDiskUsageRequest setHdfsName(String hdfsName) {
    this.hdfsName = hdfsName;
    return this;
  }

  public void unsetHdfsName() {
    this.hdfsName = null;
  }

  /** Returns true if field hdfsName is set (has been assigned a value) and false otherwise */
  public boolean isSetHdfsName() {
    return this.hdfsName != null;
  }

  public void setHdfsNameIsSet(boolean value) {
    if (!value) {
      this.hdfsName = null;
    }
  }

  public String getNameservice() {
    return this.nameservice;
  }

  public HistoricalDiskUsageRequest setNameservice(String nameservice) {
    this.nameservice = nameservice;
    return this;
  }

  public void unsetNameservice() {
    this.nameservice = null;
  }

  /** Returns true if field nameservice is set (has been assigned a value) and false otherwise */
  public boolean isSetNameservice() {
    return this.nameservice != null;
  }

  public void setNameserviceIsSet(boolean value) {
    if (!value) {
      this.nameservice = null;
    }
  }

  /**
   * A null value unsets the field; any other value is cast to the field's type, so a wrong type
   * throws ClassCastException. The dates need a boxed Long: passing an Integer fails the cast.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case USAGE_TYPE:
      if (value == null) {
        unsetUsageType();
      } else {
        setUsageType((DiskUsageType)value);
      }
      break;

    case START_DATE:
      if (value == null) {
        unsetStartDate();
      } else {
        setStartDate((Long)value);
      }
      break;

    case END_DATE:
      if (value == null) {
        unsetEndDate();
      } else {
        setEndDate((Long)value);
      }
      break;

    case TIME_UNIT:
      if (value == null) {
        unsetTimeUnit();
      } else {
        setTimeUnit((HistogramTimeUnit)value);
      }
      break;

    case HDFS_NAME:
      if (value == null) {
        unsetHdfsName();
      } else {
        setHdfsName((String)value);
      }
      break;

    case NAMESERVICE:
      if (value == null) {
        unsetNameservice();
      } else {
        setNameservice((String)value);
      }
      break;

    }
  }

  /**
   * Dates come back boxed as Long, holding whatever value is stored even if the isset bit is off.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case USAGE_TYPE:
      return getUsageType();

    case START_DATE:
      return Long.valueOf(getStartDate());

    case END_DATE:
      return Long.valueOf(getEndDate());

    case TIME_UNIT:
      return getTimeUnit();

    case HDFS_NAME:
      return getHdfsName();

    case NAMESERVICE:
      return getNameservice();

    }
    // Reached only for a constant that none of the cases above lists.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // Checked before the switch, since switching on a null enum would throw NullPointerException
    // instead of this exception.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case USAGE_TYPE:
      return isSetUsageType();
    case START_DATE:
      return isSetStartDate();
    case END_DATE:
      return isSetEndDate();
    case TIME_UNIT:
      return isSetTimeUnit();
    case HDFS_NAME:
      return isSetHdfsName();
    case NAMESERVICE:
      return isSetNameservice();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof HistoricalDiskUsageRequest)
      return this.equals((HistoricalDiskUsageRequest)that);
    return false;
  }

  /**
   * Each field is compared the same way: both absent counts as equal, only one present is unequal,
   * and both present compares values. The dates are always treated as present, so two requests
   * with startDate 0, one with the bit set and one without, compare equal here.
   */
  public boolean equals(HistoricalDiskUsageRequest that) {
    if (that == null)
      return false;

    boolean this_present_usageType = true && this.isSetUsageType();
    boolean that_present_usageType = true && that.isSetUsageType();
    if (this_present_usageType || that_present_usageType) {
      if (!(this_present_usageType && that_present_usageType))
        return false;
      if (!this.usageType.equals(that.usageType))
        return false;
    }

    boolean this_present_startDate = true;
    boolean that_present_startDate = true;
    if (this_present_startDate || that_present_startDate) {
      if (!(this_present_startDate && that_present_startDate))
        return false;
      if (this.startDate != that.startDate)
        return false;
    }

    boolean this_present_endDate = true;
    boolean that_present_endDate = true;
    if (this_present_endDate || that_present_endDate) {
      if (!(this_present_endDate && that_present_endDate))
        return false;
      if (this.endDate != that.endDate)
        return false;
    }

    boolean this_present_timeUnit = true && this.isSetTimeUnit();
    boolean that_present_timeUnit = true && that.isSetTimeUnit();
    if (this_present_timeUnit || that_present_timeUnit) {
      if (!(this_present_timeUnit && that_present_timeUnit))
        return false;
      if (!this.timeUnit.equals(that.timeUnit))
        return false;
    }

    boolean this_present_hdfsName = true && this.isSetHdfsName();
    boolean that_present_hdfsName = true && that.isSetHdfsName();
    if (this_present_hdfsName || that_present_hdfsName) {
      if (!(this_present_hdfsName && that_present_hdfsName))
        return false;
      if (!this.hdfsName.equals(that.hdfsName))
        return false;
    }

    boolean this_present_nameservice = true && this.isSetNameservice();
    boolean that_present_nameservice = true && that.isSetNameservice();
    if (this_present_nameservice || that_present_nameservice) {
      if (!(this_present_nameservice && that_present_nameservice))
        return false;
      if (!this.nameservice.equals(that.nameservice))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Every instance returns 0, which stays consistent with equals because equal objects always
    // share a hash.
    return 0;
  }

  /**
   * Compares fields in id order and returns at the first difference; for each field, an unset
   * field sorts before a set one, since Boolean false is less than true, and only then are values
   * compared. Unlike equals, the dates here follow their isset bits: if this has startDate set to
   * 5 and the other leaves it unset, the result is 1.
   */
  public int compareTo(HistoricalDiskUsageRequest other) {
    // Objects of different runtime classes are ordered by class name instead of by field values.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    HistoricalDiskUsageRequest typedOther = (HistoricalDiskUsageRequest)other;

    lastComparison = Boolean.valueOf(isSetUsageType()).compareTo(typedOther.isSetUsageType());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetUsageType()) {
      lastComparison = TBaseHelper.compareTo(this.usageType, typedOther.usageType);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetStartDate()).compareTo(typedOther.isSetStartDate());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetStartDate()) {
      lastComparison = TBaseHelper.compareTo(this.startDate, typedOther.startDate);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetEndDate()).compareTo(typedOther.isSetEndDate());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetEndDate()) {
      lastComparison = TBaseHelper.compareTo(this.endDate, typedOther.endDate);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTimeUnit()).compareTo(typedOther.isSetTimeUnit());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTimeUnit()) {
      lastComparison = TBaseHelper.compareTo(this.timeUnit, typedOther.timeUnit);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetHdfsName()).compareTo(typedOther.isSetHdfsName());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetHdfsName()) {
      lastComparison = TBaseHelper.compareTo(this.hdfsName, typedOther.hdfsName);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetNameservice()).compareTo(typedOther.isSetNameservice());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetNameservice()) {
      lastComparison = TBaseHelper.compareTo(this.nameservice, typedOther.nameservice);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Reads fields in whatever order they arrive until a STOP field. Unknown ids and known ids with
   * an unexpected wire type are skipped with TProtocolUtil.skip, which keeps the stream aligned
   * for the next field. Nothing is cleared first, so fields missing from the stream keep the
   * values this object already had.
   */
  public void read(TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    while (true)
    {
      field = iprot.readFieldBegin();
      if (field.type == TType.STOP) { 
        break;
      }
      _Fields fieldId = _Fields.findByThriftId(field.id);
      if (fieldId == null) {
        TProtocolUtil.skip(iprot, field.type);
      } else {
        switch (fieldId) {
          case USAGE_TYPE:
            if (field.type == TType.I32) {
              // The wire carries the enum as an i32, which findByValue turns back into a
              // DiskUsageType.
              this.usageType = DiskUsageType.findByValue(iprot.readI32());
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case START_DATE:
            if (field.type == TType.I64) {
              this.startDate = iprot.readI64();
              // The bit is set only when a date of the right type is actually read, so a date
              // missing from the stream stays unset.
              setStartDateIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case END_DATE:
            if (field.type == TType.I64) {
              this.endDate = iprot.readI64();
              setEndDateIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case TIME_UNIT:
            if (field.type == TType.I32) {
              // Same i32-to-enum conversion as usageType, here for the time unit.
              this.timeUnit = HistogramTimeUnit.findByValue(iprot.readI32());
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case HDFS_NAME:
            if (field.type == TType.STRING) {
              this.hdfsName = iprot.readString();
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case NAMESERVICE:
            if (field.type == TType.STRING) {
              this.nameservice = iprot.readString();
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
        }
      }
      // readFieldEnd runs after every field, including skipped ones, so the protocol sees matched
      // begin and end calls.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    // validate has an empty body, so no field is required to be present after reading.
    validate();
  }

  /**
   * Writes fields in id order; null object fields are left out, but both dates are always written
   * even when their bits are unset, so a reader then sees them as set.
   */
  public void write(TProtocol oprot) throws TException {
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    if (this.usageType != null) {
      oprot.writeFieldBegin(USAGE_TYPE_FIELD_DESC);
      // Enums go on the wire as their integer value from getValue(), the same i32 that read()
      // converts back.
      oprot.writeI32(this.usageType.getValue());
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(START_DATE_FIELD_DESC);
    oprot.writeI64(this.startDate);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(END_DATE_FIELD_DESC);
    oprot.writeI64(this.endDate);
    oprot.writeFieldEnd();
    if (this.timeUnit != null) {
      oprot.writeFieldBegin(TIME_UNIT_FIELD_DESC);
      oprot.writeI32(this.timeUnit.getValue());
      oprot.writeFieldEnd();
    }
    if (this.hdfsName != null) {
      oprot.writeFieldBegin(HDFS_NAME_FIELD_DESC);
      oprot.writeString(this.hdfsName);
      oprot.writeFieldEnd();
    }
    if (this.nameservice != null) {
      if (isSetNameservice()) {
        oprot.writeFieldBegin(NAMESERVICE_FIELD_DESC);
        oprot.writeString(this.nameservice);
        oprot.writeFieldEnd();
      }
    }
    // The stop field is what ends the read() loop on the receiving side.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("HistoricalDiskUsageRequest(");
    boolean first = true;

    sb.append("usageType:");
    if (this.usageType == null) {
      sb.append("null");
    } else {
      sb.append(this.usageType);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("startDate:");
    sb.append(this.startDate);
    first = false;
    if (!first) sb.append(", ");
    sb.append("endDate:");
    sb.append(this.endDate);
    first = false;
    if (!first) sb.append(", ");
    sb.append("timeUnit:");
    if (this.timeUnit == null) {
      sb.append("null");
    } else {
      sb.append(this.timeUnit);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("hdfsName:");
    if (this.hdfsName == null) {
      sb.append("null");
    } else {
      sb.append(this.hdfsName);
    }
    first = false;
    if (isSetNameservice()) {
      if (!first) sb.append(", ");
      sb.append("nameservice:");
      if (this.nameservice == null) {
        sb.append("null");
      } else {
        sb.append(this.nameservice);
      }
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * Has no checks, so both read() and write() accept any combination of present and absent fields.
   */
  public void validate() throws TException {
  }

  /**
   * Java serialization stores the struct as compact-protocol bytes written straight onto the
   * object stream; any TException is wrapped in an IOException, as that is all this hook may
   * throw.
   */
  private void writeObject (java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

  private void readObject (java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // Java deserialization skips field initializers, so the isset bits must be recreated here.
      __isset_bit_vector = new BitSet(1);
      // Fills the fields and isset bits from the compact bytes that writeObject produced, wrapping
      // any TException in an IOException.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

}
