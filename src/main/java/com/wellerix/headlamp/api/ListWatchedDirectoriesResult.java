/*
 * Holds the result of listing watched directories: an HDFS name, a list of FileSearchResult
 * entries, an index timestamp and an optional nameservice, and moves it to and from any Thrift
 * TProtocol. Reference fields count as set when they are non-null, while the primitive
 * indexTimestamp keeps its set-state in a one-bit BitSet shared by the setters, clear, read, the
 * copy constructor and compareTo. read fills the fields from a stream field by field, and write
 * sends them back in field-id order. Java serialization is routed through the same read and write
 * using TCompactProtocol, so both forms carry the same field ids.
 */
package com.wellerix.headlamp.api;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.meta_data.ListMetaData;
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * Setters return this so calls can be chained, and a null assignment is the only way to mark a
 * reference field unset.
 */
public class ListWatchedDirectoriesResult implements TBase<ListWatchedDirectoriesResult, ListWatchedDirectoriesResult._Fields>, java.io.Serializable, Cloneable   {
  private static final TStruct STRUCT_DESC = new TStruct("ListWatchedDirectoriesResult");

  /**
   * The short ids given here are what travel on the wire and must match the ids in _Fields and the
   * cases in read.
   */
  private static final TField HDFS_NAME_FIELD_DESC = new TField("hdfsName", TType.STRING, (short)1);
  private static final TField WATCHED_DIRECTORIES_FIELD_DESC = new TField("watchedDirectories", TType.LIST, (short)2);
  private static final TField INDEX_TIMESTAMP_FIELD_DESC = new TField("indexTimestamp", TType.I64, (short)3);
  private static final TField NAMESERVICE_FIELD_DESC = new TField("nameservice", TType.STRING, (short)4);

  public String hdfsName;
  public List<FileSearchResult> watchedDirectories;
  /**
   * A primitive cannot be null, so whether this holds a real value is tracked by bit
   * __INDEXTIMESTAMP_ISSET_ID, not by the value itself.
   */
  public long indexTimestamp;
  public String nameservice;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    HDFS_NAME((short)1, "hdfsName"),
    WATCHED_DIRECTORIES((short)2, "watchedDirectories"),
    INDEX_TIMESTAMP((short)3, "indexTimestamp"),
    NAMESERVICE((short)4, "nameservice");

    /**
     * Filled once in the static block below from each constant's field name, so lookups are exact
     * and case-sensitive: findByName("hdfsName") gives HDFS_NAME, while "hdfsname" gives null.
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
      // Maps the numeric wire id to its constant, for example 3 gives INDEX_TIMESTAMP; any id
      // other than 1 to 4 gives null.
      switch(fieldId) {
        case 1: // HDFS_NAME
          return HDFS_NAME;
        case 2: // WATCHED_DIRECTORIES
          return WATCHED_DIRECTORIES;
        case 3: // INDEX_TIMESTAMP
          return INDEX_TIMESTAMP;
        case 4: // NAMESERVICE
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
      // Same lookup, but an unknown id fails instead: passing 7 throws IllegalArgumentException
      // with "Field 7 doesn't exist!".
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
  private static final int __INDEXTIMESTAMP_ISSET_ID = 0;
  /**
   * Only bit 0 is used, for indexTimestamp; the other fields need no bit because null already
   * means unset.
   */
  private BitSet __isset_bit_vector = new BitSet(1);

  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // An EnumMap keeps the entries in _Fields declaration order, and the finished map is wrapped
    // read-only before being published.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.HDFS_NAME, new FieldMetaData("hdfsName", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.WATCHED_DIRECTORIES, new FieldMetaData("watchedDirectories", TFieldRequirementType.DEFAULT,
        new ListMetaData(TType.LIST,
            new StructMetaData(TType.STRUCT, FileSearchResult.class))));
    tmpMap.put(_Fields.INDEX_TIMESTAMP, new FieldMetaData("indexTimestamp", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I64)));
    // nameservice is the only OPTIONAL field, which is why write and toString leave it out when it
    // has no value; the other three are DEFAULT.
    tmpMap.put(_Fields.NAMESERVICE, new FieldMetaData("nameservice", TFieldRequirementType.OPTIONAL,
        new FieldValueMetaData(TType.STRING)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers this map with Thrift's FieldMetaData registry under this class, so it can be
    // looked up by class at run time.
    FieldMetaData.addStructMetaDataMap(ListWatchedDirectoriesResult.class, metaDataMap);
  }

  public ListWatchedDirectoriesResult() {
  }

  /**
   * Sets the three main fields and marks indexTimestamp as set even when the value is 0;
   * nameservice is left null, so it stays unset.
   */
  public ListWatchedDirectoriesResult(
    String hdfsName,
    List<FileSearchResult> watchedDirectories,
    long indexTimestamp)
  {
    this();
    this.hdfsName = hdfsName;
    this.watchedDirectories = watchedDirectories;
    this.indexTimestamp = indexTimestamp;
    setIndexTimestampIsSet(true);
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public ListWatchedDirectoriesResult(ListWatchedDirectoriesResult other) {
    // Copying the whole bit vector carries over the set-state of indexTimestamp before the value
    // itself is copied below.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    if (other.isSetHdfsName()) {
      this.hdfsName = other.hdfsName;
    }
    if (other.isSetWatchedDirectories()) {
      // The list is rebuilt, and each element is passed to the FileSearchResult(FileSearchResult)
      // constructor, so the new object holds a different list than other; the String fields are
      // assigned by reference.
      List<FileSearchResult> __this__watchedDirectories = new ArrayList<FileSearchResult>();
      for (FileSearchResult other_element : other.watchedDirectories) {
        __this__watchedDirectories.add(new FileSearchResult(other_element));
      }
      this.watchedDirectories = __this__watchedDirectories;
    }
    // Copied whether or not it is set, since a primitive has no null state; the set bit was
    // already copied above.
    this.indexTimestamp = other.indexTimestamp;
    if (other.isSetNameservice()) {
      this.nameservice = other.nameservice;
    }
  }

  public ListWatchedDirectoriesResult deepCopy() {
    return new ListWatchedDirectoriesResult(this);
  }

  @Override
  public void clear() {
    this.hdfsName = null;
    this.watchedDirectories = null;
    // Clears the set bit and resets the value to 0, so after clear isSetIndexTimestamp is false
    // and getIndexTimestamp returns 0.
    setIndexTimestampIsSet(false);
    this.indexTimestamp = 0;
    this.nameservice = null;
  }

  public String getHdfsName() {
    return this.hdfsName;
  }

  /**
   * Stores the given reference as it is; passing null here has the same effect as unsetHdfsName.
   */
  public ListWatchedDirectoriesResult setHdfsName(String hdfsName) {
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

  /**
   * Passing true does nothing, because for a reference field only a non-null value can make it
   * set.
   */
  public void setHdfsNameIsSet(boolean value) {
    if (!value) {
      this.hdfsName = null;
    }
  }

  /**
   * Returns 0 both when the list is empty and when it is unset, so callers cannot tell the two
   * apart by size alone.
   */
  public int getWatchedDirectoriesSize() {
    return (this.watchedDirectories == null) ? 0 : this.watchedDirectories.size();
  }

  /**
   * Unlike the size method, this returns null rather than an empty iterator when the list is
   * unset, so callers must check before iterating.
   */
  public java.util.Iterator<FileSearchResult> getWatchedDirectoriesIterator() {
    return (this.watchedDirectories == null) ? null : this.watchedDirectories.iterator();
  }

  /**
   * Creates an ArrayList on first use, so adding to an unset field makes it set with one element.
   */
  public void addToWatchedDirectories(FileSearchResult elem) {
    if (this.watchedDirectories == null) {
      this.watchedDirectories = new ArrayList<FileSearchResult>();
    }
    this.watchedDirectories.add(elem);
  }

  public List<FileSearchResult> getWatchedDirectories() {
    return this.watchedDirectories;
  }

  /**
   * Keeps the caller's list object as given, so later changes to that list show through this
   * struct and through write.
   */
  public ListWatchedDirectoriesResult setWatchedDirectories(List<FileSearchResult> watchedDirectories) {
    this.watchedDirectories = watchedDirectories;
    return this;
  }

  public void unsetWatchedDirectories() {
    this.watchedDirectories = null;
  }

  /** Returns true if field watchedDirectories is set (has been assigned a value) and false otherwise */
  public boolean isSetWatchedDirectories() {
    return this.watchedDirectories != null;
  }

  public void setWatchedDirectoriesIsSet(boolean value) {
    if (!value) {
      this.watchedDirectories = null;
    }
  }

  public long getIndexTimestamp() {
    return this.indexTimestamp;
  }

  public ListWatchedDirectoriesResult setIndexTimestamp(long indexTimestamp) {
    this.indexTimestamp = indexTimestamp;
    setIndexTimestampIsSet(true);
    return this;
  }

  /**
   * Only clears the bit and leaves the stored number in place, so getIndexTimestamp still returns
   * the old value afterwards.
   */
  public void unsetIndexTimestamp() {
    __isset_bit_vector.clear(__INDEXTIMESTAMP_ISSET_ID);
  }

  /** Returns true if field indexTimestamp is set (has been assigned a value) and false otherwise */
  public boolean isSetIndexTimestamp() {
    return __isset_bit_vector.get(__INDEXTIMESTAMP_ISSET_ID);
  }

  /**
   * The one place the bit is written; setIndexTimestamp, clear, the three-argument constructor and
   * read all go through it.
   */
  public void setIndexTimestampIsSet(boolean value) {
    __isset_bit_vector.set(__INDEXTIMESTAMP_ISSET_ID, value);
  }

  public String getNameservice() {
    return this.nameservice;
  }

  public ListWatchedDirectoriesResult setNameservice(String nameservice) {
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
   * Sets a field by its enum constant, where null means unset; the value is cast without a check,
   * so a wrong type throws ClassCastException, and for INDEX_TIMESTAMP a Long is unboxed and marks
   * the field as set.
   */
  @SuppressWarnings("unchecked")
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case HDFS_NAME:
      if (value == null) {
        unsetHdfsName();
      } else {
        setHdfsName((String)value);
      }
      break;

    case WATCHED_DIRECTORIES:
      if (value == null) {
        unsetWatchedDirectories();
      } else {
        setWatchedDirectories((List<FileSearchResult>)value);
      }
      break;

    case INDEX_TIMESTAMP:
      if (value == null) {
        unsetIndexTimestamp();
      } else {
        setIndexTimestamp((Long)value);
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
   * Returns the field's current value, with indexTimestamp boxed into a Long even when its bit is
   * clear, so an unset timestamp comes back as its stored number, 0 after clear.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case HDFS_NAME:
      return getHdfsName();

    case WATCHED_DIRECTORIES:
      return getWatchedDirectories();

    case INDEX_TIMESTAMP:
      return Long.valueOf(getIndexTimestamp());

    case NAMESERVICE:
      return getNameservice();

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // A null field is rejected up front; the IllegalStateException after the switch is reached
    // only if a constant has no case.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case HDFS_NAME:
      return isSetHdfsName();
    case WATCHED_DIRECTORIES:
      return isSetWatchedDirectories();
    case INDEX_TIMESTAMP:
      return isSetIndexTimestamp();
    case NAMESERVICE:
      return isSetNameservice();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof ListWatchedDirectoriesResult)
      return this.equals((ListWatchedDirectoriesResult)that);
    return false;
  }

  /**
   * Two reference fields match when both are null or both are set and equal by equals; a field set
   * on one side only makes the structs unequal.
   */
  public boolean equals(ListWatchedDirectoriesResult that) {
    if (that == null)
      return false;

    boolean this_present_hdfsName = true && this.isSetHdfsName();
    boolean that_present_hdfsName = true && that.isSetHdfsName();
    if (this_present_hdfsName || that_present_hdfsName) {
      if (!(this_present_hdfsName && that_present_hdfsName))
        return false;
      if (!this.hdfsName.equals(that.hdfsName))
        return false;
    }

    boolean this_present_watchedDirectories = true && this.isSetWatchedDirectories();
    boolean that_present_watchedDirectories = true && that.isSetWatchedDirectories();
    if (this_present_watchedDirectories || that_present_watchedDirectories) {
      if (!(this_present_watchedDirectories && that_present_watchedDirectories))
        return false;
      if (!this.watchedDirectories.equals(that.watchedDirectories))
        return false;
    }

    // Both flags are fixed to true, so indexTimestamp is always compared by value, whatever the
    // set bits say.
    boolean this_present_indexTimestamp = true;
    boolean that_present_indexTimestamp = true;
    if (this_present_indexTimestamp || that_present_indexTimestamp) {
      if (!(this_present_indexTimestamp && that_present_indexTimestamp))
        return false;
      if (this.indexTimestamp != that.indexTimestamp)
        return false;
    }

    // Being OPTIONAL, nameservice is still compared the same way: a null nameservice on both sides
    // counts as a match.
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
    return 0;
  }

  public int compareTo(ListWatchedDirectoriesResult other) {
    // Compares field by field in id order and stops at the first difference; for each field the
    // set-state is compared before the value.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    ListWatchedDirectoriesResult typedOther = (ListWatchedDirectoriesResult)other;

    // Boolean ordering puts false before true, so a struct without hdfsName sorts ahead of one
    // that has it: true compared with false gives 1.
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
    lastComparison = Boolean.valueOf(isSetWatchedDirectories()).compareTo(typedOther.isSetWatchedDirectories());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetWatchedDirectories()) {
      lastComparison = TBaseHelper.compareTo(this.watchedDirectories, typedOther.watchedDirectories);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetIndexTimestamp()).compareTo(typedOther.isSetIndexTimestamp());
    if (lastComparison != 0) {
      return lastComparison;
    }
    // Unlike equals, this uses the set bit, so two structs with the same timestamp value but
    // different bits compare as unequal here.
    if (isSetIndexTimestamp()) {
      lastComparison = TBaseHelper.compareTo(this.indexTimestamp, typedOther.indexTimestamp);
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
   * Reads fields until the STOP marker; fields may come in any order, and each one overwrites
   * whatever this object held for that id.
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
      // An unknown id, or a known id whose wire type differs from the expected one, is skipped
      // with TProtocolUtil.skip rather than failing, so the stream stays aligned.
      switch (field.id) {
        case 1: // HDFS_NAME
          if (field.type == TType.STRING) {
            this.hdfsName = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // WATCHED_DIRECTORIES
          if (field.type == TType.LIST) {
            {
              TList _list30 = iprot.readListBegin();
              // A new list is always made, presized from the count in the list header, and any
              // list this object already held is replaced.
              this.watchedDirectories = new ArrayList<FileSearchResult>(_list30.size);
              for (int _i31 = 0; _i31 < _list30.size; ++_i31)
              {
                FileSearchResult _elem32;
                _elem32 = new FileSearchResult();
                _elem32.read(iprot);
                this.watchedDirectories.add(_elem32);
              }
              iprot.readListEnd();
            }
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // INDEX_TIMESTAMP
          if (field.type == TType.I64) {
            this.indexTimestamp = iprot.readI64();
            // The bit must be set here, because reading a value of 0 would otherwise look the same
            // as never receiving the field.
            setIndexTimestampIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // NAMESERVICE
          if (field.type == TType.STRING) {
            this.nameservice = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        default:
          // Skipping unknown ids lets this type read data written with fields it does not define.
          TProtocolUtil.skip(iprot, field.type);
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    // check for required fields of primitive type, which can't be checked in the validate method
    validate();
  }

  public void write(TProtocol oprot) throws TException {
    // validate performs no checks, since none of these fields is REQUIRED.
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    // Null reference fields are left out of the output entirely, so a reader sees them as absent
    // and keeps them null.
    if (this.hdfsName != null) {
      oprot.writeFieldBegin(HDFS_NAME_FIELD_DESC);
      oprot.writeString(this.hdfsName);
      oprot.writeFieldEnd();
    }
    if (this.watchedDirectories != null) {
      oprot.writeFieldBegin(WATCHED_DIRECTORIES_FIELD_DESC);
      {
        oprot.writeListBegin(new TList(TType.STRUCT, this.watchedDirectories.size()));
        for (FileSearchResult _iter33 : this.watchedDirectories)
        {
          _iter33.write(oprot);
        }
        oprot.writeListEnd();
      }
      oprot.writeFieldEnd();
    }
    // indexTimestamp is written every time, even when its bit is clear, so a reader always
    // receives it and sets its own bit.
    oprot.writeFieldBegin(INDEX_TIMESTAMP_FIELD_DESC);
    oprot.writeI64(this.indexTimestamp);
    oprot.writeFieldEnd();
    // The field is written only when it is non-null, which leaves it absent on the wire when
    // unset.
    if (this.nameservice != null) {
      if (isSetNameservice()) {
        oprot.writeFieldBegin(NAMESERVICE_FIELD_DESC);
        oprot.writeString(this.nameservice);
        oprot.writeFieldEnd();
      }
    }
    // The STOP marker is what ends the field loop in read; without it a reader would go on reading
    // past this struct.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Produces text such as ListWatchedDirectoriesResult(hdfsName:null, watchedDirectories:null,
    // indexTimestamp:0), with nameservice appended only when it is set.
    StringBuilder sb = new StringBuilder("ListWatchedDirectoriesResult(");
    boolean first = true;

    sb.append("hdfsName:");
    if (this.hdfsName == null) {
      sb.append("null");
    } else {
      sb.append(this.hdfsName);
    }
    first = false;
    // first was just set to false, so the comma is always added here; the flag matters only in how
    // nameservice is appended.
    if (!first) sb.append(", ");
    sb.append("watchedDirectories:");
    if (this.watchedDirectories == null) {
      sb.append("null");
    } else {
      sb.append(this.watchedDirectories);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("indexTimestamp:");
    sb.append(this.indexTimestamp);
    first = false;
    // Unset optional nameservice is left out of the text, matching how write leaves it off the
    // wire.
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
   * Empty because no field is REQUIRED; both read and write call it, so checks added here would
   * run in both directions.
   */
  public void validate() throws TException {
    // check for required fields
  }

  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      // Java serialization writes this object's Thrift compact encoding onto the stream instead of
      // its default form, and any TException is rethrown wrapped in an IOException.
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // it doesn't seem like you should have to do this, but java serialization is wacky, and doesn't call the default constructor.
      __isset_bit_vector = new BitSet(1);
      // The bit vector has to be recreated first because read calls setIndexTimestampIsSet, which
      // would fail on a null BitSet.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

}
