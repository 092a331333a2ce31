/*
 * Holds the parameters of a search request (an HDFS name, a list of QueryTerm conditions, and an
 * optional nameservice, sort key, sort direction and result limit) as a Thrift struct that any
 * Thrift protocol can read or write. Object fields count as set when they are non-null. The two
 * primitive fields keep their set state in one bit field, and equals, hashCode, compareTo and both
 * wire formats consult that set state rather than raw values. read and write pick a scheme from
 * the protocol: the standard scheme writes tagged fields ended by a stop marker and skips fields
 * it does not know. The tuple scheme writes a six-bit presence mask followed by the set values in
 * field order. Java serialization is routed through the compact protocol, so serialized bytes
 * carry the same Thrift encoding.
 */
package com.wellerix.headlamp.api;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.thrift.EncodingUtils;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.annotation.Nullable;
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
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;
import org.apache.thrift.transport.TIOStreamTransport;

public class FileSearchRequest implements TBase<FileSearchRequest, FileSearchRequest._Fields>, Serializable, Cloneable, Comparable<FileSearchRequest> {
  /**
   * Struct name the standard scheme writes at the start of each struct.
   */
  private static final TStruct STRUCT_DESC = new TStruct("FileSearchRequest");

  /**
   * Each descriptor pairs a wire id with its Thrift type; the standard reader accepts an incoming
   * field only when both the id (1 to 6) and the type match these.
   */
  private static final TField HDFS_NAME_FIELD_DESC = new TField("hdfsName", TType.STRING, (short)1);
  private static final TField QUERY_TERM_LIST_FIELD_DESC = new TField("queryTermList", TType.LIST, (short)2);
  private static final TField NAMESERVICE_FIELD_DESC = new TField("nameservice", TType.STRING, (short)3);
  private static final TField SORT_BY_FIELD_DESC = new TField("sortBy", TType.STRING, (short)4);
  private static final TField SORT_REVERSE_FIELD_DESC = new TField("sortReverse", TType.BOOL, (short)5);
  private static final TField LIMIT_FIELD_DESC = new TField("limit", TType.I32, (short)6);

  /**
   * Shared static factories; scheme() picks one of them on every read or write, based on the
   * protocol.
   */
  private static final SchemeFactory STANDARD_SCHEME_FACTORY = new FileSearchRequestStandardSchemeFactory();
  private static final SchemeFactory TUPLE_SCHEME_FACTORY = new FileSearchRequestTupleSchemeFactory();

  /**
   * hdfsName and queryTermList are written whenever they are non-null, and nothing in this class
   * rejects them being null.
   */
  public @Nullable String hdfsName; // required
  public @Nullable List<QueryTerm> queryTermList; // required
  public @Nullable String nameservice; // optional
  public @Nullable String sortBy; // optional
  /**
   * Primitive optionals cannot be null, so whether sortReverse and limit are set is recorded in
   * __isset_bitfield, not in the value itself.
   */
  public boolean sortReverse; // optional
  public int limit; // optional

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    HDFS_NAME((short)1, "hdfsName"),
    QUERY_TERM_LIST((short)2, "queryTermList"),
    NAMESERVICE((short)3, "nameservice"),
    SORT_BY((short)4, "sortBy"),
    SORT_REVERSE((short)5, "sortReverse"),
    LIMIT((short)6, "limit");

    /**
     * Filled once by the static block below from each constant's field name, so findByName is a
     * single hash lookup.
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
    public static @Nullable _Fields findByThriftId(int fieldId) {
      // Ids come from the wire; any id outside 1 to 6 yields null, which lets callers skip fields
      // they do not know.
      switch(fieldId) {
        case 1: // HDFS_NAME
          return HDFS_NAME;
        case 2: // QUERY_TERM_LIST
          return QUERY_TERM_LIST;
        case 3: // NAMESERVICE
          return NAMESERVICE;
        case 4: // SORT_BY
          return SORT_BY;
        case 5: // SORT_REVERSE
          return SORT_REVERSE;
        case 6: // LIMIT
          return LIMIT;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      _Fields fields = findByThriftId(fieldId);
      // For example, id 7 ends here with IllegalArgumentException instead of returning null.
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static @Nullable _Fields findByName(String name) {
      // The lookup is an exact, case-sensitive match on the Thrift field name, such as
      // "queryTermList"; anything else gives null.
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
  private static final int __SORTREVERSE_ISSET_ID = 0;
  /**
   * Bit 0 of __isset_bitfield records sortReverse and bit 1 records limit; with both set the byte
   * holds 3.
   */
  private static final int __LIMIT_ISSET_ID = 1;
  /**
   * Starts at 0, so a new struct has neither primitive optional set; clear, the unset methods and
   * readObject bring bits back to 0.
   */
  private byte __isset_bitfield = 0;
  private static final _Fields optionals[] = {_Fields.NAMESERVICE,_Fields.SORT_BY,_Fields.SORT_REVERSE,_Fields.LIMIT};
  /**
   * Describes each field's name, requirement and type. It is built once when the class loads,
   * wrapped as unmodifiable and registered under this class through addStructMetaDataMap.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.HDFS_NAME, new FieldMetaData("hdfsName", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    // The list metadata names QueryTerm as the element struct type.
    tmpMap.put(_Fields.QUERY_TERM_LIST, new FieldMetaData("queryTermList", TFieldRequirementType.DEFAULT, 
        new ListMetaData(TType.LIST, 
            new StructMetaData(TType.STRUCT, QueryTerm.class))));
    tmpMap.put(_Fields.NAMESERVICE, new FieldMetaData("nameservice", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.SORT_BY, new FieldMetaData("sortBy", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.SORT_REVERSE, new FieldMetaData("sortReverse", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.BOOL)));
    tmpMap.put(_Fields.LIMIT, new FieldMetaData("limit", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.I32)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(FileSearchRequest.class, metaDataMap);
  }

  public FileSearchRequest() {
  }

  /**
   * Sets only the two non-optional fields; the optionals stay unset because the bit field is still
   * 0.
   */
  public FileSearchRequest(
    String hdfsName,
    List<QueryTerm> queryTermList)
  {
    this();
    this.hdfsName = hdfsName;
    this.queryTermList = queryTermList;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public FileSearchRequest(FileSearchRequest other) {
    // Copying the bit field first carries over which of sortReverse and limit are set; their
    // values are then copied below whether set or not.
    __isset_bitfield = other.__isset_bitfield;
    if (other.isSetHdfsName()) {
      this.hdfsName = other.hdfsName;
    }
    if (other.isSetQueryTermList()) {
      // Each QueryTerm is copied through its own copy constructor, so changing an element of the
      // copy leaves the source list untouched; strings are shared because Java strings are
      // immutable.
      List<QueryTerm> __this__queryTermList = new ArrayList<QueryTerm>(other.queryTermList.size());
      for (QueryTerm other_element : other.queryTermList) {
        __this__queryTermList.add(new QueryTerm(other_element));
      }
      this.queryTermList = __this__queryTermList;
    }
    if (other.isSetNameservice()) {
      this.nameservice = other.nameservice;
    }
    if (other.isSetSortBy()) {
      this.sortBy = other.sortBy;
    }
    this.sortReverse = other.sortReverse;
    this.limit = other.limit;
  }

  /**
   * Same result as the copy constructor: a new list of copied terms, shared strings and the same
   * set bits.
   */
  public FileSearchRequest deepCopy() {
    return new FileSearchRequest(this);
  }

  @Override
  public void clear() {
    this.hdfsName = null;
    this.queryTermList = null;
    this.nameservice = null;
    this.sortBy = null;
    // A primitive field needs both its bit cleared and its value reset, whereas an object field is
    // unset by nulling it alone.
    setSortReverseIsSet(false);
    this.sortReverse = false;
    setLimitIsSet(false);
    this.limit = 0;
  }

  public @Nullable String getHdfsName() {
    return this.hdfsName;
  }

  public FileSearchRequest setHdfsName(@Nullable String hdfsName) {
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
   * Passing true has no effect, because a non-null value alone marks this field set; passing false
   * nulls it.
   */
  public void setHdfsNameIsSet(boolean value) {
    if (!value) {
      this.hdfsName = null;
    }
  }

  /**
   * Reports 0 both for an unset list and for a set but empty one; use isSetQueryTermList to tell
   * them apart.
   */
  public int getQueryTermListSize() {
    return (this.queryTermList == null) ? 0 : this.queryTermList.size();
  }

  /**
   * Returns null rather than an empty iterator when the list is unset, unlike
   * getQueryTermListSize, which gives 0.
   */
  public @Nullable Iterator<QueryTerm> getQueryTermListIterator() {
    return (this.queryTermList == null) ? null : this.queryTermList.iterator();
  }

  /**
   * Creates the list on first add, so adding one term to an unset list also makes the field set.
   */
  public void addToQueryTermList(QueryTerm elem) {
    if (this.queryTermList == null) {
      this.queryTermList = new ArrayList<QueryTerm>();
    }
    this.queryTermList.add(elem);
  }

  public @Nullable List<QueryTerm> getQueryTermList() {
    return this.queryTermList;
  }

  /**
   * Stores the caller's list itself, so later changes the caller makes to that list show up in
   * this request.
   */
  public FileSearchRequest setQueryTermList(@Nullable List<QueryTerm> queryTermList) {
    this.queryTermList = queryTermList;
    return this;
  }

  public void unsetQueryTermList() {
    this.queryTermList = null;
  }

  /** Returns true if field queryTermList is set (has been assigned a value) and false otherwise */
  public boolean isSetQueryTermList() {
    // An empty list counts as set, because only null means unset; such a list is still written on
    // the wire with a count of 0.
    return this.queryTermList != null;
  }

  public void setQueryTermListIsSet(boolean value) {
    if (!value) {
      this.queryTermList = null;
    }
  }

  public @Nullable String getNameservice() {
    return this.nameservice;
  }

  public FileSearchRequest setNameservice(@Nullable String nameservice) {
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

  public @Nullable String getSortBy() {
    return this.sortBy;
  }

  public FileSearchRequest setSortBy(@Nullable String sortBy) {
    this.sortBy = sortBy;
    return this;
  }

  public void unsetSortBy() {
    this.sortBy = null;
  }

  /** Returns true if field sortBy is set (has been assigned a value) and false otherwise */
  public boolean isSetSortBy() {
    return this.sortBy != null;
  }

  public void setSortByIsSet(boolean value) {
    if (!value) {
      this.sortBy = null;
    }
  }

  /**
   * Returns the stored value whatever the set state; only isSetSortReverse can tell an explicit
   * false from an unset field.
   */
  public boolean isSortReverse() {
    return this.sortReverse;
  }

  /**
   * Assigning also marks the field set, so even false is then sent on the wire and takes part in
   * equals and hashCode.
   */
  public FileSearchRequest setSortReverse(boolean sortReverse) {
    this.sortReverse = sortReverse;
    setSortReverseIsSet(true);
    return this;
  }

  public void unsetSortReverse() {
    // Clears only the bit; the old value stays in the field and is still returned by isSortReverse
    // and getFieldValue.
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __SORTREVERSE_ISSET_ID);
  }

  /** Returns true if field sortReverse is set (has been assigned a value) and false otherwise */
  public boolean isSetSortReverse() {
    return EncodingUtils.testBit(__isset_bitfield, __SORTREVERSE_ISSET_ID);
  }

  public void setSortReverseIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __SORTREVERSE_ISSET_ID, value);
  }

  /**
   * Returns 0 both for an unset limit and for an explicit 0; isSetLimit distinguishes the two.
   */
  public int getLimit() {
    return this.limit;
  }

  /**
   * A limit set to 0 through this method differs from an unset limit in equals, hashCode,
   * compareTo and both wire formats.
   */
  public FileSearchRequest setLimit(int limit) {
    this.limit = limit;
    setLimitIsSet(true);
    return this;
  }

  public void unsetLimit() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __LIMIT_ISSET_ID);
  }

  /** Returns true if field limit is set (has been assigned a value) and false otherwise */
  public boolean isSetLimit() {
    return EncodingUtils.testBit(__isset_bitfield, __LIMIT_ISSET_ID);
  }

  public void setLimitIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __LIMIT_ISSET_ID, value);
  }

  /**
   * A null value unsets the field. Any other value is cast to the field's type, so a wrong type
   * fails with ClassCastException; SORT_REVERSE and LIMIT take a Boolean and an Integer that are
   * unboxed.
   */
  public void setFieldValue(_Fields field, @Nullable Object value) {
    switch (field) {
    case HDFS_NAME:
      if (value == null) {
        unsetHdfsName();
      } else {
        setHdfsName((String)value);
      }
      break;

    case QUERY_TERM_LIST:
      if (value == null) {
        unsetQueryTermList();
      } else {
        // The cast is unchecked, so the element types of the given list are not verified here, and
        // the list is stored as given.
        setQueryTermList((List<QueryTerm>)value);
      }
      break;

    case NAMESERVICE:
      if (value == null) {
        unsetNameservice();
      } else {
        setNameservice((String)value);
      }
      break;

    case SORT_BY:
      if (value == null) {
        unsetSortBy();
      } else {
        setSortBy((String)value);
      }
      break;

    case SORT_REVERSE:
      if (value == null) {
        unsetSortReverse();
      } else {
        setSortReverse((Boolean)value);
      }
      break;

    case LIMIT:
      if (value == null) {
        unsetLimit();
      } else {
        setLimit((Integer)value);
      }
      break;

    }
  }

  @Override
  public @Nullable Object getFieldValue(_Fields field) {
    switch (field) {
    case HDFS_NAME:
      return getHdfsName();

    case QUERY_TERM_LIST:
      return getQueryTermList();

    case NAMESERVICE:
      return getNameservice();

    case SORT_BY:
      return getSortBy();

    case SORT_REVERSE:
      return isSortReverse();

    case LIMIT:
      return getLimit();

    }
    // Reached only when no case matches; a null field already throws NullPointerException at the
    // switch.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  @Override
  public boolean isSet(_Fields field) {
    // Unlike getFieldValue, a null field is rejected with IllegalArgumentException before the
    // switch.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case HDFS_NAME:
      return isSetHdfsName();
    case QUERY_TERM_LIST:
      return isSetQueryTermList();
    case NAMESERVICE:
      return isSetNameservice();
    case SORT_BY:
      return isSetSortBy();
    case SORT_REVERSE:
      return isSetSortReverse();
    case LIMIT:
      return isSetLimit();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof FileSearchRequest)
      return this.equals((FileSearchRequest)that);
    return false;
  }

  /**
   * Fields are compared in id order. Two unset fields match, a set field never matches an unset
   * one, and values are compared only when both sides are set. For example, two requests with
   * limit unset are equal even if one still holds 5 and the other 0.
   */
  public boolean equals(FileSearchRequest that) {
    if (that == null)
      return false;
    if (this == that)
      return true;

    boolean this_present_hdfsName = true && this.isSetHdfsName();
    boolean that_present_hdfsName = true && that.isSetHdfsName();
    if (this_present_hdfsName || that_present_hdfsName) {
      if (!(this_present_hdfsName && that_present_hdfsName))
        return false;
      if (!this.hdfsName.equals(that.hdfsName))
        return false;
    }

    boolean this_present_queryTermList = true && this.isSetQueryTermList();
    boolean that_present_queryTermList = true && that.isSetQueryTermList();
    if (this_present_queryTermList || that_present_queryTermList) {
      if (!(this_present_queryTermList && that_present_queryTermList))
        return false;
      // List equality depends on element order and on QueryTerm's own equals.
      if (!this.queryTermList.equals(that.queryTermList))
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

    boolean this_present_sortBy = true && this.isSetSortBy();
    boolean that_present_sortBy = true && that.isSetSortBy();
    if (this_present_sortBy || that_present_sortBy) {
      if (!(this_present_sortBy && that_present_sortBy))
        return false;
      if (!this.sortBy.equals(that.sortBy))
        return false;
    }

    boolean this_present_sortReverse = true && this.isSetSortReverse();
    boolean that_present_sortReverse = true && that.isSetSortReverse();
    if (this_present_sortReverse || that_present_sortReverse) {
      if (!(this_present_sortReverse && that_present_sortReverse))
        return false;
      if (this.sortReverse != that.sortReverse)
        return false;
    }

    boolean this_present_limit = true && this.isSetLimit();
    boolean that_present_limit = true && that.isSetLimit();
    if (this_present_limit || that_present_limit) {
      if (!(this_present_limit && that_present_limit))
        return false;
      if (this.limit != that.limit)
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int hashCode = 1;

    // Each field mixes in a marker for set or unset, then its value only when set, so the value of
    // an unset field never changes the hash, in line with equals. For an empty request, the first
    // step gives 1 * 8191 + 524287 = 532478; later steps overflow and wrap like any int
    // arithmetic.
    hashCode = hashCode * 8191 + ((isSetHdfsName()) ? 131071 : 524287);
    if (isSetHdfsName())
      hashCode = hashCode * 8191 + hdfsName.hashCode();

    hashCode = hashCode * 8191 + ((isSetQueryTermList()) ? 131071 : 524287);
    if (isSetQueryTermList())
      hashCode = hashCode * 8191 + queryTermList.hashCode();

    hashCode = hashCode * 8191 + ((isSetNameservice()) ? 131071 : 524287);
    if (isSetNameservice())
      hashCode = hashCode * 8191 + nameservice.hashCode();

    hashCode = hashCode * 8191 + ((isSetSortBy()) ? 131071 : 524287);
    if (isSetSortBy())
      hashCode = hashCode * 8191 + sortBy.hashCode();

    hashCode = hashCode * 8191 + ((isSetSortReverse()) ? 131071 : 524287);
    // A boolean value has no int form here, so it is mixed in as one of the same two constants.
    if (isSetSortReverse())
      hashCode = hashCode * 8191 + ((sortReverse) ? 131071 : 524287);

    hashCode = hashCode * 8191 + ((isSetLimit()) ? 131071 : 524287);
    // The limit value itself is added, so requests whose limits differ by one usually get
    // different hashes.
    if (isSetLimit())
      hashCode = hashCode * 8191 + limit;

    return hashCode;
  }

  @Override
  public int compareTo(FileSearchRequest other) {
    // A null other throws NullPointerException here; objects of different classes are ordered by
    // class name.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    lastComparison = Boolean.valueOf(isSetHdfsName()).compareTo(other.isSetHdfsName());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetHdfsName()) {
      lastComparison = TBaseHelper.compareTo(this.hdfsName, other.hdfsName);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetQueryTermList()).compareTo(other.isSetQueryTermList());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetQueryTermList()) {
      lastComparison = TBaseHelper.compareTo(this.queryTermList, other.queryTermList);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetNameservice()).compareTo(other.isSetNameservice());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetNameservice()) {
      lastComparison = TBaseHelper.compareTo(this.nameservice, other.nameservice);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSortBy()).compareTo(other.isSetSortBy());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSortBy()) {
      lastComparison = TBaseHelper.compareTo(this.sortBy, other.sortBy);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSortReverse()).compareTo(other.isSetSortReverse());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSortReverse()) {
      lastComparison = TBaseHelper.compareTo(this.sortReverse, other.sortReverse);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetLimit()).compareTo(other.isSetLimit());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLimit()) {
      lastComparison = TBaseHelper.compareTo(this.limit, other.limit);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  @Override
  public @Nullable _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  @Override
  public void read(TProtocol iprot) throws TException {
    // Fields absent from the input keep whatever values this object already held, so reading into
    // a reused request can mix old and new data; call clear first to avoid that.
    scheme(iprot).read(iprot, this);
  }

  @Override
  public void write(TProtocol oprot) throws TException {
    scheme(oprot).write(oprot, this);
  }

  @Override
  public String toString() {
    // hdfsName and queryTermList are always printed, with "null" when unset, while optional fields
    // appear only when set. For example, hdfsName "a", no terms and limit 10 prints
    // FileSearchRequest(hdfsName:a, queryTermList:null, limit:10).
    StringBuilder sb = new StringBuilder("FileSearchRequest(");
    boolean first = true;

    sb.append("hdfsName:");
    if (this.hdfsName == null) {
      sb.append("null");
    } else {
      sb.append(this.hdfsName);
    }
    first = false;
    // first is already false at this point, so this entry and every later one, optional ones
    // included, get a leading comma.
    if (!first) sb.append(", ");
    sb.append("queryTermList:");
    if (this.queryTermList == null) {
      sb.append("null");
    } else {
      sb.append(this.queryTermList);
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
    if (isSetSortBy()) {
      if (!first) sb.append(", ");
      sb.append("sortBy:");
      if (this.sortBy == null) {
        sb.append("null");
      } else {
        sb.append(this.sortBy);
      }
      first = false;
    }
    if (isSetSortReverse()) {
      if (!first) sb.append(", ");
      sb.append("sortReverse:");
      sb.append(this.sortReverse);
      first = false;
    }
    if (isSetLimit()) {
      if (!first) sb.append(", ");
      sb.append("limit:");
      sb.append(this.limit);
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * Called at the end of the standard read and at the start of the standard write, so any check
   * placed here applies to both; the tuple scheme does not call it.
   */
  public void validate() throws TException {
  }

  /**
   * Java serialization writes the struct in compact protocol form, and a TException is wrapped in
   * an IOException as the serialization contract requires.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      // it doesn't seem like you should have to do this, but java serialization is wacky, and doesn't call the default constructor.
      __isset_bitfield = 0;
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  /**
   * Each call builds a new scheme object; schemes hold no state between calls.
   */
  private static class FileSearchRequestStandardSchemeFactory implements SchemeFactory {
    public FileSearchRequestStandardScheme getScheme() {
      return new FileSearchRequestStandardScheme();
    }
  }

  private static class FileSearchRequestStandardScheme extends StandardScheme<FileSearchRequest> {

    /**
     * Reads fields until the STOP marker. A field is accepted only when both its id and its wire
     * type match; anything else, including ids this class does not know, is skipped so the stream
     * stays aligned for the next field.
     */
    public void read(TProtocol iprot, FileSearchRequest struct) throws TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // HDFS_NAME
            if (schemeField.type == TType.STRING) {
              struct.hdfsName = iprot.readString();
              struct.setHdfsNameIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // QUERY_TERM_LIST
            if (schemeField.type == TType.LIST) {
              {
                TList _list20 = iprot.readListBegin();
                // The list is sized from the count on the wire, then each element is read as a
                // nested QueryTerm struct with that struct's own read.
                struct.queryTermList = new ArrayList<QueryTerm>(_list20.size);
                for (int _i21 = 0; _i21 < _list20.size; _i21++)
                {
                  QueryTerm _elem22;
                  _elem22 = new QueryTerm();
                  _elem22.read(iprot);
                  struct.queryTermList.add(_elem22);
                }
                iprot.readListEnd();
              }
              struct.setQueryTermListIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // NAMESERVICE
            if (schemeField.type == TType.STRING) {
              struct.nameservice = iprot.readString();
              struct.setNameserviceIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // SORT_BY
            if (schemeField.type == TType.STRING) {
              struct.sortBy = iprot.readString();
              struct.setSortByIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5: // SORT_REVERSE
            if (schemeField.type == TType.BOOL) {
              struct.sortReverse = iprot.readBool();
              struct.setSortReverseIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 6: // LIMIT
            if (schemeField.type == TType.I32) {
              struct.limit = iprot.readI32();
              struct.setLimitIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
      struct.validate();
    }

    public void write(TProtocol oprot, FileSearchRequest struct) throws TException {
      // Validation runs before anything is written, so a failing check leaves the output
      // untouched.
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      // Object fields are written only when non-null; an unset hdfsName or queryTermList is left
      // out rather than rejected.
      if (struct.hdfsName != null) {
        oprot.writeFieldBegin(HDFS_NAME_FIELD_DESC);
        oprot.writeString(struct.hdfsName);
        oprot.writeFieldEnd();
      }
      if (struct.queryTermList != null) {
        oprot.writeFieldBegin(QUERY_TERM_LIST_FIELD_DESC);
        {
          // The list header records STRUCT elements and the size taken now, so the list must not
          // change while its elements are written.
          oprot.writeListBegin(new TList(TType.STRUCT, struct.queryTermList.size()));
          for (QueryTerm _iter23 : struct.queryTermList)
          {
            _iter23.write(oprot);
          }
          oprot.writeListEnd();
        }
        oprot.writeFieldEnd();
      }
      if (struct.nameservice != null) {
        if (struct.isSetNameservice()) {
          oprot.writeFieldBegin(NAMESERVICE_FIELD_DESC);
          oprot.writeString(struct.nameservice);
          oprot.writeFieldEnd();
        }
      }
      if (struct.sortBy != null) {
        if (struct.isSetSortBy()) {
          oprot.writeFieldBegin(SORT_BY_FIELD_DESC);
          oprot.writeString(struct.sortBy);
          oprot.writeFieldEnd();
        }
      }
      // Primitive optionals are written only when their bit is set, so an unset limit is left out
      // even though the field holds 0.
      if (struct.isSetSortReverse()) {
        oprot.writeFieldBegin(SORT_REVERSE_FIELD_DESC);
        oprot.writeBool(struct.sortReverse);
        oprot.writeFieldEnd();
      }
      if (struct.isSetLimit()) {
        oprot.writeFieldBegin(LIMIT_FIELD_DESC);
        oprot.writeI32(struct.limit);
        oprot.writeFieldEnd();
      }
      // The stop marker ends the struct; the reader's loop needs it to know where the fields end.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class FileSearchRequestTupleSchemeFactory implements SchemeFactory {
    public FileSearchRequestTupleScheme getScheme() {
      return new FileSearchRequestTupleScheme();
    }
  }

  /**
   * Writes no field headers and no stop marker, so writer and reader must agree on the same six
   * fields in the same order; unknown fields cannot be skipped in this format.
   */
  private static class FileSearchRequestTupleScheme extends TupleScheme<FileSearchRequest> {

    @Override
    public void write(TProtocol prot, FileSearchRequest struct) throws TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      // Bit i marks whether the i-th field in id order is present; for example, a request with
      // only hdfsName and limit set gives bits 0 and 5.
      BitSet optionals = new BitSet();
      if (struct.isSetHdfsName()) {
        optionals.set(0);
      }
      if (struct.isSetQueryTermList()) {
        optionals.set(1);
      }
      if (struct.isSetNameservice()) {
        optionals.set(2);
      }
      if (struct.isSetSortBy()) {
        optionals.set(3);
      }
      if (struct.isSetSortReverse()) {
        optionals.set(4);
      }
      if (struct.isSetLimit()) {
        optionals.set(5);
      }
      // The mask has a fixed width of 6 and comes before any value; read uses the same width.
      oprot.writeBitSet(optionals, 6);
      if (struct.isSetHdfsName()) {
        oprot.writeString(struct.hdfsName);
      }
      if (struct.isSetQueryTermList()) {
        {
          // The list is written as a bare I32 count followed by each element's own encoding, with
          // no element type.
          oprot.writeI32(struct.queryTermList.size());
          for (QueryTerm _iter24 : struct.queryTermList)
          {
            _iter24.write(oprot);
          }
        }
      }
      if (struct.isSetNameservice()) {
        oprot.writeString(struct.nameservice);
      }
      if (struct.isSetSortBy()) {
        oprot.writeString(struct.sortBy);
      }
      if (struct.isSetSortReverse()) {
        oprot.writeBool(struct.sortReverse);
      }
      if (struct.isSetLimit()) {
        oprot.writeI32(struct.limit);
      }
    }

    @Override
    public void read(TProtocol prot, FileSearchRequest struct) throws TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      // Presence bits are read first, and the values then follow in exactly the order write sent
      // them, so reordering steps on either side would misread every later value.
      BitSet incoming = iprot.readBitSet(6);
      if (incoming.get(0)) {
        struct.hdfsName = iprot.readString();
        struct.setHdfsNameIsSet(true);
      }
      if (incoming.get(1)) {
        {
          // The TList only carries the count read from the stream; the element type is fixed as
          // STRUCT, since the tuple form sends none.
          TList _list25 = new TList(TType.STRUCT, iprot.readI32());
          struct.queryTermList = new ArrayList<QueryTerm>(_list25.size);
          for (int _i26 = 0; _i26 < _list25.size; _i26++)
          {
            QueryTerm _elem27;
            _elem27 = new QueryTerm();
            _elem27.read(iprot);
            struct.queryTermList.add(_elem27);
          }
        }
        struct.setQueryTermListIsSet(true);
      }
      if (incoming.get(2)) {
        struct.nameservice = iprot.readString();
        struct.setNameserviceIsSet(true);
      }
      if (incoming.get(3)) {
        struct.sortBy = iprot.readString();
        struct.setSortByIsSet(true);
      }
      if (incoming.get(4)) {
        struct.sortReverse = iprot.readBool();
        struct.setSortReverseIsSet(true);
      }
      if (incoming.get(5)) {
        struct.limit = iprot.readI32();
        struct.setLimitIsSet(true);
      }
    }
  }

  /**
   * Uses the standard scheme when the protocol reports StandardScheme, and the tuple scheme for
   * any other scheme class.
   */
  private static <S extends IScheme> S scheme(TProtocol proto) {
    return (StandardScheme.class.equals(proto.getScheme()) ? STANDARD_SCHEME_FACTORY : TUPLE_SCHEME_FACTORY).getScheme();
  }
}
