/*
 * Holds one term of a metadata search query (a file search type, an optional numeric range with
 * per-end inclusiveness, optional text with a prefix flag, and a negation flag) and moves it to
 * and from a Thrift protocol. Object fields count as present when non-null, while the six
 * primitive fields track presence in a shared bit vector that every setter, unsetter, read, write,
 * equals, compareTo and toString consults. The nested _Fields enum maps wire ids and names to
 * fields, and metaDataMap describes each field's type and requirement to the Thrift runtime. read
 * fills fields from a protocol and write emits only present ones, and Java serialization is routed
 * through both using the compact protocol.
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

/**
 * A term in a metadata search query.
 * A term can:
 * * Match a constant value
 * * Match a range of values (closed or open)
 * * Be negated
 */
public class QueryTerm implements TBase<QueryTerm, QueryTerm._Fields>, java.io.Serializable, Cloneable {
  /**
   * Struct name passed to writeStructBegin when this term is written.
   */
  private static final TStruct STRUCT_DESC = new TStruct("QueryTerm");

  /**
   * Wire descriptors pairing each field's name, Thrift type and numeric id; write uses them to
   * emit field headers, and read matches incoming headers on the same ids and types.
   */
  private static final TField FILE_SEARCH_TYPE_FIELD_DESC = new TField("fileSearchType", TType.I32, (short)1);
  private static final TField START_OF_RANGE_FIELD_DESC = new TField("startOfRange", TType.I64, (short)2);
  private static final TField END_OF_RANGE_FIELD_DESC = new TField("endOfRange", TType.I64, (short)3);
  private static final TField QUERY_TEXT_FIELD_DESC = new TField("queryText", TType.STRING, (short)4);
  private static final TField IS_PREFIX_FIELD_DESC = new TField("isPrefix", TType.BOOL, (short)5);
  private static final TField START_INCLUSIVE_FIELD_DESC = new TField("startInclusive", TType.BOOL, (short)6);
  private static final TField END_INCLUSIVE_FIELD_DESC = new TField("endInclusive", TType.BOOL, (short)7);
  private static final TField NEGATED_FIELD_DESC = new TField("negated", TType.BOOL, (short)8);

  /**
   * 
   * @see FileSearchType
   */
  public FileSearchType fileSearchType;
  /**
   * The range ends and the flags below are primitives that cannot be null, so their presence lives
   * in __isset_bit_vector; a value here is meaningful only while its bit is set.
   */
  public long startOfRange;
  public long endOfRange;
  /**
   * Like fileSearchType, present exactly when non-null.
   */
  public String queryText;
  public boolean isPrefix;
  public boolean startInclusive;
  public boolean endInclusive;
  /**
   * The no-argument constructor sets this to false without setting its isset bit, so a fresh term
   * does not write or compare on it.
   */
  public boolean negated;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    /**
     * 
     * @see FileSearchType
     */
    FILE_SEARCH_TYPE((short)1, "fileSearchType"),
    /**
     * Each constant carries the same id and name as the matching TField descriptor above; changing
     * one without the other breaks the match between read and write.
     */
    START_OF_RANGE((short)2, "startOfRange"),
    END_OF_RANGE((short)3, "endOfRange"),
    QUERY_TEXT((short)4, "queryText"),
    IS_PREFIX((short)5, "isPrefix"),
    START_INCLUSIVE((short)6, "startInclusive"),
    END_INCLUSIVE((short)7, "endInclusive"),
    NEGATED((short)8, "negated");

    /**
     * Name-to-constant index used by findByName; filled once when the enum class initializes.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      // Registers every constant under its field name, so the map holds exactly one entry per
      // field.
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Maps the numeric wire id back to a constant; any id outside 1 to 8 gives null, which lets
      // callers skip unknown fields.
      switch(fieldId) {
        case 1: // FILE_SEARCH_TYPE
          return FILE_SEARCH_TYPE;
        case 2: // START_OF_RANGE
          return START_OF_RANGE;
        case 3: // END_OF_RANGE
          return END_OF_RANGE;
        case 4: // QUERY_TEXT
          return QUERY_TEXT;
        case 5: // IS_PREFIX
          return IS_PREFIX;
        case 6: // START_INCLUSIVE
          return START_INCLUSIVE;
        case 7: // END_INCLUSIVE
          return END_INCLUSIVE;
        case 8: // NEGATED
          return NEGATED;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Turns the null from an unknown id into an IllegalArgumentException that names the id, e.g.
      // id 9 gives "Field 9 doesn't exist!".
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      // Exact, case-sensitive lookup in byName; a name not registered gives null.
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
  private static final int __STARTOFRANGE_ISSET_ID = 0;
  private static final int __ENDOFRANGE_ISSET_ID = 1;
  private static final int __ISPREFIX_ISSET_ID = 2;
  private static final int __STARTINCLUSIVE_ISSET_ID = 3;
  private static final int __ENDINCLUSIVE_ISSET_ID = 4;
  private static final int __NEGATED_ISSET_ID = 5;
  /**
   * Presence flags for the six primitive fields; sized for six bits, but a BitSet grows as needed.
   */
  private BitSet __isset_bit_vector = new BitSet(6);

  /**
   * Per-field type and requirement descriptions, read-only once built.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    // fileSearchType is marked DEFAULT while every other field is OPTIONAL; validate still checks
    // nothing for either kind.
    tmpMap.put(_Fields.FILE_SEARCH_TYPE, new FieldMetaData("fileSearchType", TFieldRequirementType.DEFAULT, 
        new EnumMetaData(TType.ENUM, FileSearchType.class)));
    tmpMap.put(_Fields.START_OF_RANGE, new FieldMetaData("startOfRange", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.END_OF_RANGE, new FieldMetaData("endOfRange", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.QUERY_TEXT, new FieldMetaData("queryText", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.IS_PREFIX, new FieldMetaData("isPrefix", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.BOOL)));
    tmpMap.put(_Fields.START_INCLUSIVE, new FieldMetaData("startInclusive", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.BOOL)));
    tmpMap.put(_Fields.END_INCLUSIVE, new FieldMetaData("endInclusive", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.BOOL)));
    tmpMap.put(_Fields.NEGATED, new FieldMetaData("negated", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.BOOL)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the map with FieldMetaData under this class so Thrift utilities can look up the
    // struct's layout.
    FieldMetaData.addStructMetaDataMap(QueryTerm.class, metaDataMap);
  }

  public QueryTerm() {
    this.negated = false;

  }

  public QueryTerm(
    FileSearchType fileSearchType)
  {
    this();
    // Only fileSearchType is set; every primitive field stays unset, so a term built this way
    // writes just field 1.
    this.fileSearchType = fileSearchType;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public QueryTerm(QueryTerm other) {
    // Copies presence bits first so the copy reports the same set fields; the primitives are then
    // copied regardless of their bits, which keeps raw values identical too.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    if (other.isSetFileSearchType()) {
      // Copies the reference only; queryText below is a String and so immutable.
      this.fileSearchType = other.fileSearchType;
    }
    this.startOfRange = other.startOfRange;
    this.endOfRange = other.endOfRange;
    if (other.isSetQueryText()) {
      this.queryText = other.queryText;
    }
    this.isPrefix = other.isPrefix;
    this.startInclusive = other.startInclusive;
    this.endInclusive = other.endInclusive;
    this.negated = other.negated;
  }

  public QueryTerm deepCopy() {
    // Delegates to the copy constructor, so presence bits and all values match the source.
    return new QueryTerm(this);
  }

  /**
   * Puts every field back to unset: object fields to null and each primitive's bit cleared and
   * value zeroed, which also clears the negated bit that the constructor never sets.
   */
  public void clear() {
    this.fileSearchType = null;
    setStartOfRangeIsSet(false);
    this.startOfRange = 0;
    setEndOfRangeIsSet(false);
    this.endOfRange = 0;
    this.queryText = null;
    setIsPrefixIsSet(false);
    this.isPrefix = false;
    setStartInclusiveIsSet(false);
    this.startInclusive = false;
    setEndInclusiveIsSet(false);
    this.endInclusive = false;
    setNegatedIsSet(false);
    this.negated = false;

  }

  /**
   * 
   * @see FileSearchType
   */
  public FileSearchType getFileSearchType() {
    return this.fileSearchType;
  }

  /**
   * 
   * @see FileSearchType
   */
  public QueryTerm setFileSearchType(FileSearchType fileSearchType) {
    // Returns this so calls can be chained; passing null here is the same as unsetFileSearchType.
    this.fileSearchType = fileSearchType;
    return this;
  }

  public void unsetFileSearchType() {
    this.fileSearchType = null;
  }

  /** Returns true if field fileSearchType is set (has been assigned a value) and false otherwise */
  public boolean isSetFileSearchType() {
    return this.fileSearchType != null;
  }

  /**
   * Only false has an effect; passing true leaves the field as it is, since presence is just
   * non-null.
   */
  public void setFileSearchTypeIsSet(boolean value) {
    if (!value) {
      this.fileSearchType = null;
    }
  }

  public long getStartOfRange() {
    return this.startOfRange;
  }

  /**
   * Assigning the value and setting the bit together keeps presence in step; assigning the public
   * field directly leaves the bit unchanged, so write would skip it.
   */
  public QueryTerm setStartOfRange(long startOfRange) {
    this.startOfRange = startOfRange;
    setStartOfRangeIsSet(true);
    return this;
  }

  public void unsetStartOfRange() {
    // Clears only the presence bit and leaves the stored number in place; getStartOfRange still
    // returns it.
    __isset_bit_vector.clear(__STARTOFRANGE_ISSET_ID);
  }

  /** Returns true if field startOfRange is set (has been assigned a value) and false otherwise */
  public boolean isSetStartOfRange() {
    return __isset_bit_vector.get(__STARTOFRANGE_ISSET_ID);
  }

  public void setStartOfRangeIsSet(boolean value) {
    // Flips the bit without touching the value, so setting true on a never-assigned field makes
    // its default 0 count as present.
    __isset_bit_vector.set(__STARTOFRANGE_ISSET_ID, value);
  }

  public long getEndOfRange() {
    return this.endOfRange;
  }

  /**
   * Sets value and presence together, like setStartOfRange.
   */
  public QueryTerm setEndOfRange(long endOfRange) {
    this.endOfRange = endOfRange;
    setEndOfRangeIsSet(true);
    return this;
  }

  public void unsetEndOfRange() {
    // The old value stays in the field after its bit is cleared.
    __isset_bit_vector.clear(__ENDOFRANGE_ISSET_ID);
  }

  /** Returns true if field endOfRange is set (has been assigned a value) and false otherwise */
  public boolean isSetEndOfRange() {
    return __isset_bit_vector.get(__ENDOFRANGE_ISSET_ID);
  }

  public void setEndOfRangeIsSet(boolean value) {
    __isset_bit_vector.set(__ENDOFRANGE_ISSET_ID, value);
  }

  public String getQueryText() {
    return this.queryText;
  }

  public QueryTerm setQueryText(String queryText) {
    // No isset bit to maintain; a null argument leaves the text unset.
    this.queryText = queryText;
    return this;
  }

  public void unsetQueryText() {
    this.queryText = null;
  }

  /** Returns true if field queryText is set (has been assigned a value) and false otherwise */
  public boolean isSetQueryText() {
    return this.queryText != null;
  }

  /**
   * Only false has an effect, by nulling the text; true cannot make a null string present.
   */
  public void setQueryTextIsSet(boolean value) {
    if (!value) {
      this.queryText = null;
    }
  }

  public boolean isIsPrefix() {
    return this.isPrefix;
  }

  /**
   * Sets the flag and marks it present, so even false gets written.
   */
  public QueryTerm setIsPrefix(boolean isPrefix) {
    this.isPrefix = isPrefix;
    setIsPrefixIsSet(true);
    return this;
  }

  public void unsetIsPrefix() {
    // Clears presence only; isIsPrefix keeps returning the last value.
    __isset_bit_vector.clear(__ISPREFIX_ISSET_ID);
  }

  /** Returns true if field isPrefix is set (has been assigned a value) and false otherwise */
  public boolean isSetIsPrefix() {
    return __isset_bit_vector.get(__ISPREFIX_ISSET_ID);
  }

  public void setIsPrefixIsSet(boolean value) {
    __isset_bit_vector.set(__ISPREFIX_ISSET_ID, value);
  }

  public boolean isStartInclusive() {
    return this.startInclusive;
  }

  /**
   * Marks the start inclusiveness present whatever its value, so false is sent explicitly rather
   * than omitted.
   */
  public QueryTerm setStartInclusive(boolean startInclusive) {
    this.startInclusive = startInclusive;
    setStartInclusiveIsSet(true);
    return this;
  }

  public void unsetStartInclusive() {
    // Clears presence only; the stored flag is kept.
    __isset_bit_vector.clear(__STARTINCLUSIVE_ISSET_ID);
  }

  /** Returns true if field startInclusive is set (has been assigned a value) and false otherwise */
  public boolean isSetStartInclusive() {
    return __isset_bit_vector.get(__STARTINCLUSIVE_ISSET_ID);
  }

  public void setStartInclusiveIsSet(boolean value) {
    __isset_bit_vector.set(__STARTINCLUSIVE_ISSET_ID, value);
  }

  public boolean isEndInclusive() {
    return this.endInclusive;
  }

  /**
   * Marks the end inclusiveness present along with its value.
   */
  public QueryTerm setEndInclusive(boolean endInclusive) {
    this.endInclusive = endInclusive;
    setEndInclusiveIsSet(true);
    return this;
  }

  public void unsetEndInclusive() {
    // Clears presence only; the stored flag is kept.
    __isset_bit_vector.clear(__ENDINCLUSIVE_ISSET_ID);
  }

  /** Returns true if field endInclusive is set (has been assigned a value) and false otherwise */
  public boolean isSetEndInclusive() {
    return __isset_bit_vector.get(__ENDINCLUSIVE_ISSET_ID);
  }

  public void setEndInclusiveIsSet(boolean value) {
    __isset_bit_vector.set(__ENDINCLUSIVE_ISSET_ID, value);
  }

  public boolean isNegated() {
    return this.negated;
  }

  /**
   * Marks negated present; once set, false is written and compared like any other value.
   */
  public QueryTerm setNegated(boolean negated) {
    this.negated = negated;
    setNegatedIsSet(true);
    return this;
  }

  public void unsetNegated() {
    // Clears presence only; isNegated keeps returning the stored value.
    __isset_bit_vector.clear(__NEGATED_ISSET_ID);
  }

  /** Returns true if field negated is set (has been assigned a value) and false otherwise */
  public boolean isSetNegated() {
    return __isset_bit_vector.get(__NEGATED_ISSET_ID);
  }

  public void setNegatedIsSet(boolean value) {
    __isset_bit_vector.set(__NEGATED_ISSET_ID, value);
  }

  /**
   * Generic setter keyed by field: a null value unsets the field, anything else goes through the
   * typed setter, so the presence bits stay consistent.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case FILE_SEARCH_TYPE:
      if (value == null) {
        unsetFileSearchType();
      } else {
        setFileSearchType((FileSearchType)value);
      }
      break;

    case START_OF_RANGE:
      if (value == null) {
        unsetStartOfRange();
      } else {
        // Unboxes the value, so an object that is not a Long throws ClassCastException.
        setStartOfRange((Long)value);
      }
      break;

    case END_OF_RANGE:
      if (value == null) {
        unsetEndOfRange();
      } else {
        setEndOfRange((Long)value);
      }
      break;

    case QUERY_TEXT:
      if (value == null) {
        unsetQueryText();
      } else {
        setQueryText((String)value);
      }
      break;

    case IS_PREFIX:
      if (value == null) {
        unsetIsPrefix();
      } else {
        // Unboxes the value, so an object that is not a Boolean throws ClassCastException; the
        // same holds for the other flag cases below.
        setIsPrefix((Boolean)value);
      }
      break;

    case START_INCLUSIVE:
      if (value == null) {
        unsetStartInclusive();
      } else {
        setStartInclusive((Boolean)value);
      }
      break;

    case END_INCLUSIVE:
      if (value == null) {
        unsetEndInclusive();
      } else {
        setEndInclusive((Boolean)value);
      }
      break;

    case NEGATED:
      if (value == null) {
        unsetNegated();
      } else {
        setNegated((Boolean)value);
      }
      break;

    }
  }

  /**
   * Returns the stored value boxed, whether or not the field is set; an unset range end comes back
   * as its leftover number, 0 by default.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case FILE_SEARCH_TYPE:
      return getFileSearchType();

    case START_OF_RANGE:
      return Long.valueOf(getStartOfRange());

    case END_OF_RANGE:
      return Long.valueOf(getEndOfRange());

    case QUERY_TEXT:
      return getQueryText();

    case IS_PREFIX:
      return Boolean.valueOf(isIsPrefix());

    case START_INCLUSIVE:
      return Boolean.valueOf(isStartInclusive());

    case END_INCLUSIVE:
      return Boolean.valueOf(isEndInclusive());

    case NEGATED:
      return Boolean.valueOf(isNegated());

    }
    // Reached only if a constant has no case above; with all eight constants covered it does not
    // happen.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // A null field is rejected before the switch, which would otherwise fail on it.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case FILE_SEARCH_TYPE:
      return isSetFileSearchType();
    case START_OF_RANGE:
      return isSetStartOfRange();
    case END_OF_RANGE:
      return isSetEndOfRange();
    case QUERY_TEXT:
      return isSetQueryText();
    case IS_PREFIX:
      return isSetIsPrefix();
    case START_INCLUSIVE:
      return isSetStartInclusive();
    case END_INCLUSIVE:
      return isSetEndInclusive();
    case NEGATED:
      return isSetNegated();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    // Accepts any object; only another QueryTerm can compare equal.
    if (that == null)
      return false;
    if (that instanceof QueryTerm)
      return this.equals((QueryTerm)that);
    return false;
  }

  /**
   * Compares field by field, with presence checked first; a field set on one side only makes the
   * terms unequal.
   */
  public boolean equals(QueryTerm that) {
    if (that == null)
      return false;

    // The "true &&" prefix does not change the result; presence comes from isSetFileSearchType
    // alone.
    boolean this_present_fileSearchType = true && this.isSetFileSearchType();
    boolean that_present_fileSearchType = true && that.isSetFileSearchType();
    if (this_present_fileSearchType || that_present_fileSearchType) {
      if (!(this_present_fileSearchType && that_present_fileSearchType))
        return false;
      if (!this.fileSearchType.equals(that.fileSearchType))
        return false;
    }

    // Raw values count only while set: two terms with startOfRange unset but holding 5 and 7 are
    // still equal here.
    boolean this_present_startOfRange = true && this.isSetStartOfRange();
    boolean that_present_startOfRange = true && that.isSetStartOfRange();
    if (this_present_startOfRange || that_present_startOfRange) {
      if (!(this_present_startOfRange && that_present_startOfRange))
        return false;
      if (this.startOfRange != that.startOfRange)
        return false;
    }

    boolean this_present_endOfRange = true && this.isSetEndOfRange();
    boolean that_present_endOfRange = true && that.isSetEndOfRange();
    if (this_present_endOfRange || that_present_endOfRange) {
      if (!(this_present_endOfRange && that_present_endOfRange))
        return false;
      if (this.endOfRange != that.endOfRange)
        return false;
    }

    // Both sides are known non-null before equals is called, so no null check is needed.
    boolean this_present_queryText = true && this.isSetQueryText();
    boolean that_present_queryText = true && that.isSetQueryText();
    if (this_present_queryText || that_present_queryText) {
      if (!(this_present_queryText && that_present_queryText))
        return false;
      if (!this.queryText.equals(that.queryText))
        return false;
    }

    // The flags follow the same rule as the range ends: an unset flag on both sides is equal
    // whatever its stored value.
    boolean this_present_isPrefix = true && this.isSetIsPrefix();
    boolean that_present_isPrefix = true && that.isSetIsPrefix();
    if (this_present_isPrefix || that_present_isPrefix) {
      if (!(this_present_isPrefix && that_present_isPrefix))
        return false;
      if (this.isPrefix != that.isPrefix)
        return false;
    }

    boolean this_present_startInclusive = true && this.isSetStartInclusive();
    boolean that_present_startInclusive = true && that.isSetStartInclusive();
    if (this_present_startInclusive || that_present_startInclusive) {
      if (!(this_present_startInclusive && that_present_startInclusive))
        return false;
      if (this.startInclusive != that.startInclusive)
        return false;
    }

    boolean this_present_endInclusive = true && this.isSetEndInclusive();
    boolean that_present_endInclusive = true && that.isSetEndInclusive();
    if (this_present_endInclusive || that_present_endInclusive) {
      if (!(this_present_endInclusive && that_present_endInclusive))
        return false;
      if (this.endInclusive != that.endInclusive)
        return false;
    }

    // Because the constructor leaves negated's bit clear, a new term and one with
    // setNegated(false) are unequal.
    boolean this_present_negated = true && this.isSetNegated();
    boolean that_present_negated = true && that.isSetNegated();
    if (this_present_negated || that_present_negated) {
      if (!(this_present_negated && that_present_negated))
        return false;
      if (this.negated != that.negated)
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Returns one constant for every instance, which stays consistent with equals for any pair.
    return 0;
  }

  /**
   * Orders terms by field id; for each field, presence is compared before value, so the first
   * difference decides.
   */
  public int compareTo(QueryTerm other) {
    // A different runtime class is ordered by class name before any field is looked at.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    QueryTerm typedOther = (QueryTerm)other;

    // Boolean order puts false before true, so a term missing a field sorts before one that has
    // it.
    lastComparison = Boolean.valueOf(isSetFileSearchType()).compareTo(typedOther.isSetFileSearchType());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFileSearchType()) {
      // Values are compared only when both sides hold the field, since the presence check above
      // already returned otherwise.
      lastComparison = TBaseHelper.compareTo(this.fileSearchType, typedOther.fileSearchType);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetStartOfRange()).compareTo(typedOther.isSetStartOfRange());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetStartOfRange()) {
      lastComparison = TBaseHelper.compareTo(this.startOfRange, typedOther.startOfRange);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetEndOfRange()).compareTo(typedOther.isSetEndOfRange());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetEndOfRange()) {
      lastComparison = TBaseHelper.compareTo(this.endOfRange, typedOther.endOfRange);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetQueryText()).compareTo(typedOther.isSetQueryText());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetQueryText()) {
      lastComparison = TBaseHelper.compareTo(this.queryText, typedOther.queryText);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetIsPrefix()).compareTo(typedOther.isSetIsPrefix());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetIsPrefix()) {
      lastComparison = TBaseHelper.compareTo(this.isPrefix, typedOther.isPrefix);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetStartInclusive()).compareTo(typedOther.isSetStartInclusive());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetStartInclusive()) {
      lastComparison = TBaseHelper.compareTo(this.startInclusive, typedOther.startInclusive);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetEndInclusive()).compareTo(typedOther.isSetEndInclusive());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetEndInclusive()) {
      lastComparison = TBaseHelper.compareTo(this.endInclusive, typedOther.endInclusive);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Negated is compared last; terms that match on every present field compare as 0.
    lastComparison = Boolean.valueOf(isSetNegated()).compareTo(typedOther.isSetNegated());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetNegated()) {
      lastComparison = TBaseHelper.compareTo(this.negated, typedOther.negated);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  public _Fields fieldForId(int fieldId) {
    // Lets the Thrift runtime resolve wire ids; an unknown id gives null.
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Reads field headers until STOP and stores each recognized one; fields not present on the wire
   * keep their current values and presence.
   */
  public void read(TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    while (true)
    {
      field = iprot.readFieldBegin();
      // STOP marks the end of the struct's fields.
      if (field.type == TType.STOP) { 
        break;
      }
      // Dispatch is by numeric id, so a field name change on the other side does not matter while
      // ids stay the same.
      switch (field.id) {
        case 1: // FILE_SEARCH_TYPE
          // An id whose wire type does not match, such as field 1 sent as a string, is skipped
          // rather than read as the wrong type.
          if (field.type == TType.I32) {
            // Converts the wire integer through FileSearchType.findByValue and keeps whatever that
            // lookup returns.
            this.fileSearchType = FileSearchType.findByValue(iprot.readI32());
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // START_OF_RANGE
          if (field.type == TType.I64) {
            // Value and presence bit are set together, like in setStartOfRange.
            this.startOfRange = iprot.readI64();
            setStartOfRangeIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // END_OF_RANGE
          if (field.type == TType.I64) {
            this.endOfRange = iprot.readI64();
            setEndOfRangeIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // QUERY_TEXT
          if (field.type == TType.STRING) {
            this.queryText = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5: // IS_PREFIX
          if (field.type == TType.BOOL) {
            this.isPrefix = iprot.readBool();
            setIsPrefixIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 6: // START_INCLUSIVE
          if (field.type == TType.BOOL) {
            this.startInclusive = iprot.readBool();
            setStartInclusiveIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 7: // END_INCLUSIVE
          if (field.type == TType.BOOL) {
            this.endInclusive = iprot.readBool();
            setEndInclusiveIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 8: // NEGATED
          if (field.type == TType.BOOL) {
            this.negated = iprot.readBool();
            setNegatedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        default:
          // Unknown ids are read past and dropped, so data from a peer with more fields still
          // parses.
          TProtocolUtil.skip(iprot, field.type);
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    // Runs after the whole struct is consumed; with no required fields it rejects nothing.
    validate();
  }

  /**
   * Emits only present fields, in id order, then a STOP marker; unset fields are left off the wire
   * entirely.
   */
  public void write(TProtocol oprot) throws TException {
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    // fileSearchType is written whenever non-null, with its integer value from getValue.
    if (this.fileSearchType != null) {
      oprot.writeFieldBegin(FILE_SEARCH_TYPE_FIELD_DESC);
      oprot.writeI32(this.fileSearchType.getValue());
      oprot.writeFieldEnd();
    }
    if (isSetStartOfRange()) {
      oprot.writeFieldBegin(START_OF_RANGE_FIELD_DESC);
      oprot.writeI64(this.startOfRange);
      oprot.writeFieldEnd();
    }
    if (isSetEndOfRange()) {
      oprot.writeFieldBegin(END_OF_RANGE_FIELD_DESC);
      oprot.writeI64(this.endOfRange);
      oprot.writeFieldEnd();
    }
    // Both checks test the same non-null condition, so text is written exactly when present.
    if (this.queryText != null) {
      if (isSetQueryText()) {
        oprot.writeFieldBegin(QUERY_TEXT_FIELD_DESC);
        oprot.writeString(this.queryText);
        oprot.writeFieldEnd();
      }
    }
    if (isSetIsPrefix()) {
      oprot.writeFieldBegin(IS_PREFIX_FIELD_DESC);
      oprot.writeBool(this.isPrefix);
      oprot.writeFieldEnd();
    }
    if (isSetStartInclusive()) {
      oprot.writeFieldBegin(START_INCLUSIVE_FIELD_DESC);
      oprot.writeBool(this.startInclusive);
      oprot.writeFieldEnd();
    }
    if (isSetEndInclusive()) {
      oprot.writeFieldBegin(END_INCLUSIVE_FIELD_DESC);
      oprot.writeBool(this.endInclusive);
      oprot.writeFieldEnd();
    }
    // Negated is written only after setNegated, read or a set bit; the constructor's false alone
    // is not sent.
    if (isSetNegated()) {
      oprot.writeFieldBegin(NEGATED_FIELD_DESC);
      oprot.writeBool(this.negated);
      oprot.writeFieldEnd();
    }
    // The STOP marker ends the struct so a reader's loop in read can exit.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Builds QueryTerm(...) with fileSearchType always shown, even as null, followed by only the
    // present fields.
    StringBuilder sb = new StringBuilder("QueryTerm(");
    boolean first = true;

    sb.append("fileSearchType:");
    if (this.fileSearchType == null) {
      sb.append("null");
    } else {
      sb.append(this.fileSearchType);
    }
    // Set to false because fileSearchType is always printed, so every later field gets a ", "
    // before it; e.g. a term with type set and startOfRange 10 prints its type, then ",
    // startOfRange:10".
    first = false;
    if (isSetStartOfRange()) {
      if (!first) sb.append(", ");
      sb.append("startOfRange:");
      sb.append(this.startOfRange);
      first = false;
    }
    if (isSetEndOfRange()) {
      if (!first) sb.append(", ");
      sb.append("endOfRange:");
      sb.append(this.endOfRange);
      first = false;
    }
    if (isSetQueryText()) {
      if (!first) sb.append(", ");
      sb.append("queryText:");
      // Cannot be null here, since isSetQueryText already required non-null text.
      if (this.queryText == null) {
        sb.append("null");
      } else {
        sb.append(this.queryText);
      }
      first = false;
    }
    if (isSetIsPrefix()) {
      if (!first) sb.append(", ");
      sb.append("isPrefix:");
      sb.append(this.isPrefix);
      first = false;
    }
    if (isSetStartInclusive()) {
      if (!first) sb.append(", ");
      sb.append("startInclusive:");
      sb.append(this.startInclusive);
      first = false;
    }
    if (isSetEndInclusive()) {
      if (!first) sb.append(", ");
      sb.append("endInclusive:");
      sb.append(this.endInclusive);
      first = false;
    }
    if (isSetNegated()) {
      if (!first) sb.append(", ");
      sb.append("negated:");
      sb.append(this.negated);
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * No field is required, so this always returns without throwing; read and write still call it.
   */
  public void validate() throws TException {
    // no required fields to check
  }

  /**
   * Java serialization writes the struct in the compact protocol instead of default field
   * serialization, so the stream holds the same fields write emits.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      // Wraps protocol failures because writeObject may only throw IOException.
      throw new java.io.IOException(te);
    }
  }

  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // java serialization doesn't call the default constructor, so the isset bits must be created here
      __isset_bit_vector = new BitSet(1);
      // Rebuilds fields through read, so only fields present in the stream become set.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      // Protocol errors on input surface as IOException, the checked type readObject allows.
      throw new java.io.IOException(te);
    }
  }

}
