package org;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.SingleFieldBuilder;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import lastlock.api.CredentialOuterClass;

/**
 * Protobuf type {@code org.WalletPass}
 */
public final class WalletPass extends
    GeneratedMessage implements
    // @@protoc_insertion_point(message_implements:org.WalletPass)
    WalletPassOrBuilder {
private static final long serialVersionUID = 0L;
  static {
    // This check runs when the class is loaded. If the protobuf runtime on the classpath cannot
    // support this code, class initialization fails here instead of misbehaving later.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 29,
      /* patch= */ 3,
      /* suffix= */ "",
      WalletPass.class.getName());
  }
  // Use WalletPass.newBuilder() to construct.
  private WalletPass(GeneratedMessage.Builder<?> builder) {
    // Field values and presence bits are copied from the builder afterwards by buildPartial0, not
    // by this constructor.
    super(builder);
  }
  /**
   * Used only to build DEFAULT_INSTANCE. Every string starts as "" and every number as 0, and no
   * presence bit is set.
   */
  private WalletPass() {
    id_ = "";
    cardTemplateId_ = "";
    employeeId_ = "";
    siteCode_ = "";
    cardNumber_ = "";
    fullName_ = "";
    classification_ = "";
    installUrl_ = "";
    extId_ = "";
    credentialType_ = 0;
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    return WalletProto.internal_static_org_WalletPass_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return WalletProto.internal_static_org_WalletPass_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            WalletPass.class, WalletPass.Builder.class);
  }

  /**
   * Presence bits, one per field in field-number order: id is 0x1, card_template_id is 0x2, and so
   * on up to credential at 0x1000 (bit 12). The has* methods, writeTo, getSerializedSize, equals
   * and hashCode all test these bits, so a field whose bit is clear is treated as absent even if
   * its value field holds data.
   */
  private int bitField0_;
  public static final int ID_FIELD_NUMBER = 1;
  @SuppressWarnings("serial")
  private volatile Object id_ = "";
  /**
   * Optional: wallet record identifier
   *
   * <code>optional string id = 1;</code>
   * @return Whether the id field is set.
   */
  @Override
  public boolean hasId() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * Optional: wallet record identifier
   *
   * <code>optional string id = 1;</code>
   * @return The id.
   */
  @Override
  public String getId() {
    // After a parse the field holds a ByteString. The first call decodes it once and replaces it
    // with the String, so later calls skip the decoding.
    Object ref = id_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      id_ = s;
      return s;
    }
  }
  /**
   * Optional: wallet record identifier
   *
   * <code>optional string id = 1;</code>
   * @return The bytes for id.
   */
  @Override
  public ByteString
      getIdBytes() {
    // The reverse cache: the UTF-8 encoding replaces the String so that serializing again does not
    // re-encode it.
    Object ref = id_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      id_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int CARD_TEMPLATE_ID_FIELD_NUMBER = 2;
  @SuppressWarnings("serial")
  private volatile Object cardTemplateId_ = "";
  /**
   * <code>optional string card_template_id = 2;</code>
   * @return Whether the cardTemplateId field is set.
   */
  @Override
  public boolean hasCardTemplateId() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>optional string card_template_id = 2;</code>
   * @return The cardTemplateId.
   */
  @Override
  public String getCardTemplateId() {
    Object ref = cardTemplateId_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      cardTemplateId_ = s;
      return s;
    }
  }
  /**
   * <code>optional string card_template_id = 2;</code>
   * @return The bytes for cardTemplateId.
   */
  @Override
  public ByteString
      getCardTemplateIdBytes() {
    Object ref = cardTemplateId_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      cardTemplateId_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int EMPLOYEE_ID_FIELD_NUMBER = 3;
  @SuppressWarnings("serial")
  private volatile Object employeeId_ = "";
  /**
   * <code>optional string employee_id = 3;</code>
   * @return Whether the employeeId field is set.
   */
  @Override
  public boolean hasEmployeeId() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <code>optional string employee_id = 3;</code>
   * @return The employeeId.
   */
  @Override
  public String getEmployeeId() {
    Object ref = employeeId_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      employeeId_ = s;
      return s;
    }
  }
  /**
   * <code>optional string employee_id = 3;</code>
   * @return The bytes for employeeId.
   */
  @Override
  public ByteString
      getEmployeeIdBytes() {
    Object ref = employeeId_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      employeeId_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int SITE_CODE_FIELD_NUMBER = 4;
  @SuppressWarnings("serial")
  private volatile Object siteCode_ = "";
  /**
   * <code>optional string site_code = 4;</code>
   * @return Whether the siteCode field is set.
   */
  @Override
  public boolean hasSiteCode() {
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   * <code>optional string site_code = 4;</code>
   * @return The siteCode.
   */
  @Override
  public String getSiteCode() {
    Object ref = siteCode_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      siteCode_ = s;
      return s;
    }
  }
  /**
   * <code>optional string site_code = 4;</code>
   * @return The bytes for siteCode.
   */
  @Override
  public ByteString
      getSiteCodeBytes() {
    Object ref = siteCode_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      siteCode_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int CARD_NUMBER_FIELD_NUMBER = 5;
  @SuppressWarnings("serial")
  private volatile Object cardNumber_ = "";
  /**
   * <code>optional string card_number = 5;</code>
   * @return Whether the cardNumber field is set.
   */
  @Override
  public boolean hasCardNumber() {
    return ((bitField0_ & 0x00000010) != 0);
  }
  /**
   * <code>optional string card_number = 5;</code>
   * @return The cardNumber.
   */
  @Override
  public String getCardNumber() {
    Object ref = cardNumber_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      cardNumber_ = s;
      return s;
    }
  }
  /**
   * <code>optional string card_number = 5;</code>
   * @return The bytes for cardNumber.
   */
  @Override
  public ByteString
      getCardNumberBytes() {
    Object ref = cardNumber_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      cardNumber_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int FULL_NAME_FIELD_NUMBER = 6;
  @SuppressWarnings("serial")
  private volatile Object fullName_ = "";
  /**
   * <code>optional string full_name = 6;</code>
   * @return Whether the fullName field is set.
   */
  @Override
  public boolean hasFullName() {
    return ((bitField0_ & 0x00000020) != 0);
  }
  /**
   * <code>optional string full_name = 6;</code>
   * @return The fullName.
   */
  @Override
  public String getFullName() {
    Object ref = fullName_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      fullName_ = s;
      return s;
    }
  }
  /**
   * <code>optional string full_name = 6;</code>
   * @return The bytes for fullName.
   */
  @Override
  public ByteString
      getFullNameBytes() {
    Object ref = fullName_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      fullName_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int CLASSIFICATION_FIELD_NUMBER = 7;
  @SuppressWarnings("serial")
  private volatile Object classification_ = "";
  /**
   * <code>optional string classification = 7;</code>
   * @return Whether the classification field is set.
   */
  @Override
  public boolean hasClassification() {
    return ((bitField0_ & 0x00000040) != 0);
  }
  /**
   * <code>optional string classification = 7;</code>
   * @return The classification.
   */
  @Override
  public String getClassification() {
    Object ref = classification_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      classification_ = s;
      return s;
    }
  }
  /**
   * <code>optional string classification = 7;</code>
   * @return The bytes for classification.
   */
  @Override
  public ByteString
      getClassificationBytes() {
    Object ref = classification_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      classification_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int START_DATE_FIELD_NUMBER = 8;
  private int startDate_ = 0;
  /**
   * <code>optional uint32 start_date = 8;</code>
   * @return Whether the startDate field is set.
   */
  @Override
  public boolean hasStartDate() {
    return ((bitField0_ & 0x00000080) != 0);
  }
  /**
   * <code>optional uint32 start_date = 8;</code>
   * @return The startDate.
   */
  @Override
  public int getStartDate() {
    return startDate_;
  }

  public static final int EXPIRATION_DATE_FIELD_NUMBER = 9;
  private int expirationDate_ = 0;
  /**
   * <code>optional uint32 expiration_date = 9;</code>
   * @return Whether the expirationDate field is set.
   */
  @Override
  public boolean hasExpirationDate() {
    return ((bitField0_ & 0x00000100) != 0);
  }
  /**
   * <code>optional uint32 expiration_date = 9;</code>
   * @return The expirationDate.
   */
  @Override
  public int getExpirationDate() {
    return expirationDate_;
  }

  public static final int INSTALL_URL_FIELD_NUMBER = 10;
  @SuppressWarnings("serial")
  private volatile Object installUrl_ = "";
  /**
   * <code>optional string install_url = 10;</code>
   * @return Whether the installUrl field is set.
   */
  @Override
  public boolean hasInstallUrl() {
    return ((bitField0_ & 0x00000200) != 0);
  }
  /**
   * <code>optional string install_url = 10;</code>
   * @return The installUrl.
   */
  @Override
  public String getInstallUrl() {
    Object ref = installUrl_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      installUrl_ = s;
      return s;
    }
  }
  /**
   * <code>optional string install_url = 10;</code>
   * @return The bytes for installUrl.
   */
  @Override
  public ByteString
      getInstallUrlBytes() {
    Object ref = installUrl_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      installUrl_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int EXT_ID_FIELD_NUMBER = 11;
  @SuppressWarnings("serial")
  private volatile Object extId_ = "";
  /**
   * <code>optional string ext_id = 11;</code>
   * @return Whether the extId field is set.
   */
  @Override
  public boolean hasExtId() {
    return ((bitField0_ & 0x00000400) != 0);
  }
  /**
   * <code>optional string ext_id = 11;</code>
   * @return The extId.
   */
  @Override
  public String getExtId() {
    Object ref = extId_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      extId_ = s;
      return s;
    }
  }
  /**
   * <code>optional string ext_id = 11;</code>
   * @return The bytes for extId.
   */
  @Override
  public ByteString
      getExtIdBytes() {
    Object ref = extId_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      extId_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int CREDENTIAL_TYPE_FIELD_NUMBER = 12;
  private int credentialType_ = 0;
  /**
   * <code>optional CredentialType credential_type = 12;</code>
   * @return Whether the credentialType field is set.
   */
  @Override
  public boolean hasCredentialType() {
    return ((bitField0_ & 0x00000800) != 0);
  }
  /**
   * <code>optional CredentialType credential_type = 12;</code>
   * @return The enum numeric value on the wire for credentialType.
   */
  @Override public int getCredentialTypeValue() {
    return credentialType_;
  }
  /**
   * <code>optional CredentialType credential_type = 12;</code>
   * @return The credentialType.
   */
  @Override public CredentialOuterClass.CredentialType getCredentialType() {
    // forNumber returns null for numbers the enum does not define, for example values sent by a
    // newer schema. Those map to UNRECOGNIZED, and the raw number stays available from
    // getCredentialTypeValue.
    CredentialOuterClass.CredentialType result = CredentialOuterClass.CredentialType.forNumber(credentialType_);
    return result == null ? CredentialOuterClass.CredentialType.UNRECOGNIZED : result;
  }

  public static final int CREDENTIAL_FIELD_NUMBER = 1000;
  private CredentialOuterClass.Credential credential_;
  /**
   * <code>optional Credential credential = 1000;</code>
   * @return Whether the credential field is set.
   */
  @Override
  public boolean hasCredential() {
    return ((bitField0_ & 0x00001000) != 0);
  }
  /**
   * <code>optional Credential credential = 1000;</code>
   * @return The credential.
   */
  @Override
  public CredentialOuterClass.Credential getCredential() {
    // Never returns null. An unset credential reads as the empty default instance, so use
    // hasCredential to tell unset from empty.
    return credential_ == null ? CredentialOuterClass.Credential.getDefaultInstance() : credential_;
  }
  /**
   * <code>optional Credential credential = 1000;</code>
   */
  @Override
  public CredentialOuterClass.CredentialOrBuilder getCredentialOrBuilder() {
    return credential_ == null ? CredentialOuterClass.Credential.getDefaultInstance() : credential_;
  }

  /**
   * -1 means not yet computed, 1 means initialized and 0 means not. This message has no required
   * fields, so the check always ends up true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // No required fields are checked, so the first call caches true.
    memoizedIsInitialized = 1;
    return true;
  }

  /**
   * Fields are written only when their presence bit is set, in ascending field number, with
   * credential (1000) last and unknown fields after it. A set field holding "" or 0 is still
   * written.
   */
  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    if (((bitField0_ & 0x00000001) != 0)) {
      GeneratedMessage.writeString(output, 1, id_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      GeneratedMessage.writeString(output, 2, cardTemplateId_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      GeneratedMessage.writeString(output, 3, employeeId_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      GeneratedMessage.writeString(output, 4, siteCode_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      GeneratedMessage.writeString(output, 5, cardNumber_);
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      GeneratedMessage.writeString(output, 6, fullName_);
    }
    if (((bitField0_ & 0x00000040) != 0)) {
      GeneratedMessage.writeString(output, 7, classification_);
    }
    if (((bitField0_ & 0x00000080) != 0)) {
      output.writeUInt32(8, startDate_);
    }
    if (((bitField0_ & 0x00000100) != 0)) {
      output.writeUInt32(9, expirationDate_);
    }
    if (((bitField0_ & 0x00000200) != 0)) {
      GeneratedMessage.writeString(output, 10, installUrl_);
    }
    if (((bitField0_ & 0x00000400) != 0)) {
      GeneratedMessage.writeString(output, 11, extId_);
    }
    if (((bitField0_ & 0x00000800) != 0)) {
      output.writeEnum(12, credentialType_);
    }
    if (((bitField0_ & 0x00001000) != 0)) {
      // getCredential is used instead of credential_ so that an instance whose field is null still
      // writes an empty message rather than failing.
      output.writeMessage(1000, getCredential());
    }
    // Unknown fields kept from parsing are written out again, so passing a message through this
    // class does not drop data from newer schemas.
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // The size is cached in memoizedSize, with -1 meaning not computed. This is only correct
    // because the message is immutable once built.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += GeneratedMessage.computeStringSize(1, id_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += GeneratedMessage.computeStringSize(2, cardTemplateId_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += GeneratedMessage.computeStringSize(3, employeeId_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      size += GeneratedMessage.computeStringSize(4, siteCode_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      size += GeneratedMessage.computeStringSize(5, cardNumber_);
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      size += GeneratedMessage.computeStringSize(6, fullName_);
    }
    if (((bitField0_ & 0x00000040) != 0)) {
      size += GeneratedMessage.computeStringSize(7, classification_);
    }
    if (((bitField0_ & 0x00000080) != 0)) {
      size += CodedOutputStream
        .computeUInt32Size(8, startDate_);
    }
    if (((bitField0_ & 0x00000100) != 0)) {
      size += CodedOutputStream
        .computeUInt32Size(9, expirationDate_);
    }
    if (((bitField0_ & 0x00000200) != 0)) {
      size += GeneratedMessage.computeStringSize(10, installUrl_);
    }
    if (((bitField0_ & 0x00000400) != 0)) {
      size += GeneratedMessage.computeStringSize(11, extId_);
    }
    if (((bitField0_ & 0x00000800) != 0)) {
      size += CodedOutputStream
        .computeEnumSize(12, credentialType_);
    }
    if (((bitField0_ & 0x00001000) != 0)) {
      size += CodedOutputStream.computeMessageSize(1000, getCredential());
    }
    // Unknown fields count toward the size, matching what writeTo emits.
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  /**
   * Equality covers both presence and value, so an unset field and a field explicitly set to "" or
   * 0 are not equal. Unknown fields must also match.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    // A non-WalletPass argument falls back to the base comparison, which compares field by field
    // through the descriptor.
    if (!(obj instanceof WalletPass)) {
      return super.equals(obj);
    }
    WalletPass other = (WalletPass) obj;

    if (hasId() != other.hasId()) return false;
    if (hasId()) {
      if (!getId()
          .equals(other.getId())) return false;
    }
    if (hasCardTemplateId() != other.hasCardTemplateId()) return false;
    if (hasCardTemplateId()) {
      if (!getCardTemplateId()
          .equals(other.getCardTemplateId())) return false;
    }
    if (hasEmployeeId() != other.hasEmployeeId()) return false;
    if (hasEmployeeId()) {
      if (!getEmployeeId()
          .equals(other.getEmployeeId())) return false;
    }
    if (hasSiteCode() != other.hasSiteCode()) return false;
    if (hasSiteCode()) {
      if (!getSiteCode()
          .equals(other.getSiteCode())) return false;
    }
    if (hasCardNumber() != other.hasCardNumber()) return false;
    if (hasCardNumber()) {
      if (!getCardNumber()
          .equals(other.getCardNumber())) return false;
    }
    if (hasFullName() != other.hasFullName()) return false;
    if (hasFullName()) {
      if (!getFullName()
          .equals(other.getFullName())) return false;
    }
    if (hasClassification() != other.hasClassification()) return false;
    if (hasClassification()) {
      if (!getClassification()
          .equals(other.getClassification())) return false;
    }
    if (hasStartDate() != other.hasStartDate()) return false;
    if (hasStartDate()) {
      if (getStartDate()
          != other.getStartDate()) return false;
    }
    if (hasExpirationDate() != other.hasExpirationDate()) return false;
    if (hasExpirationDate()) {
      if (getExpirationDate()
          != other.getExpirationDate()) return false;
    }
    if (hasInstallUrl() != other.hasInstallUrl()) return false;
    if (hasInstallUrl()) {
      if (!getInstallUrl()
          .equals(other.getInstallUrl())) return false;
    }
    if (hasExtId() != other.hasExtId()) return false;
    if (hasExtId()) {
      if (!getExtId()
          .equals(other.getExtId())) return false;
    }
    if (hasCredentialType() != other.hasCredentialType()) return false;
    if (hasCredentialType()) {
      // The raw numbers are compared, not the enum, so two different unrecognized values are not
      // equal even though both read back as UNRECOGNIZED.
      if (credentialType_ != other.credentialType_) return false;
    }
    if (hasCredential() != other.hasCredential()) return false;
    if (hasCredential()) {
      if (!getCredential()
          .equals(other.getCredential())) return false;
    }
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // The hash is cached in memoizedHashCode, with 0 meaning not computed. A message whose hash
    // really is 0 is recomputed on every call, but the result is still the same.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // The descriptor is mixed in first, so messages of different types with the same field values
    // tend to hash differently.
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasId()) {
      // The field number is mixed in before the value, so the same value in two different fields
      // contributes differently to the hash.
      hash = (37 * hash) + ID_FIELD_NUMBER;
      hash = (53 * hash) + getId().hashCode();
    }
    if (hasCardTemplateId()) {
      hash = (37 * hash) + CARD_TEMPLATE_ID_FIELD_NUMBER;
      hash = (53 * hash) + getCardTemplateId().hashCode();
    }
    if (hasEmployeeId()) {
      hash = (37 * hash) + EMPLOYEE_ID_FIELD_NUMBER;
      hash = (53 * hash) + getEmployeeId().hashCode();
    }
    if (hasSiteCode()) {
      hash = (37 * hash) + SITE_CODE_FIELD_NUMBER;
      hash = (53 * hash) + getSiteCode().hashCode();
    }
    if (hasCardNumber()) {
      hash = (37 * hash) + CARD_NUMBER_FIELD_NUMBER;
      hash = (53 * hash) + getCardNumber().hashCode();
    }
    if (hasFullName()) {
      hash = (37 * hash) + FULL_NAME_FIELD_NUMBER;
      hash = (53 * hash) + getFullName().hashCode();
    }
    if (hasClassification()) {
      hash = (37 * hash) + CLASSIFICATION_FIELD_NUMBER;
      hash = (53 * hash) + getClassification().hashCode();
    }
    if (hasStartDate()) {
      hash = (37 * hash) + START_DATE_FIELD_NUMBER;
      hash = (53 * hash) + getStartDate();
    }
    if (hasExpirationDate()) {
      hash = (37 * hash) + EXPIRATION_DATE_FIELD_NUMBER;
      hash = (53 * hash) + getExpirationDate();
    }
    if (hasInstallUrl()) {
      hash = (37 * hash) + INSTALL_URL_FIELD_NUMBER;
      hash = (53 * hash) + getInstallUrl().hashCode();
    }
    if (hasExtId()) {
      hash = (37 * hash) + EXT_ID_FIELD_NUMBER;
      hash = (53 * hash) + getExtId().hashCode();
    }
    if (hasCredentialType()) {
      hash = (37 * hash) + CREDENTIAL_TYPE_FIELD_NUMBER;
      // The raw number is hashed to match equals, which also compares raw numbers.
      hash = (53 * hash) + credentialType_;
    }
    if (hasCredential()) {
      hash = (37 * hash) + CREDENTIAL_FIELD_NUMBER;
      hash = (53 * hash) + getCredential().hashCode();
    }
    // Unknown fields are part of the hash because equals compares them too.
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * All parseFrom variants parse without requiring initialization. Malformed input throws
   * InvalidProtocolBufferException; the stream variants also pass through IOException.
   */
  public static WalletPass parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static WalletPass parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static WalletPass parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static WalletPass parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static WalletPass parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static WalletPass parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static WalletPass parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static WalletPass parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * Reads a varint length prefix and then exactly that many bytes, so several messages can be read
   * one after another from one stream.
   */
  public static WalletPass parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static WalletPass parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static WalletPass parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static WalletPass parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  /**
   * Starting from DEFAULT_INSTANCE means toBuilder takes its cheap path and returns an empty
   * Builder.
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  /**
   * Fields set in the prototype are copied. The credential is merged, not shared as a builder.
   */
  public static Builder newBuilder(WalletPass prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so merging it is skipped.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  /**
   * Used when this message is nested inside another builder. Changes here are reported to the
   * parent through the parent handle.
   */
  @Override
  @SuppressWarnings("deprecation")
  protected Builder newBuilderForType(
      AbstractMessage.BuilderParent parent) {
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code org.WalletPass}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:org.WalletPass)
      WalletPassOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return WalletProto.internal_static_org_WalletPass_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return WalletProto.internal_static_org_WalletPass_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              WalletPass.class, WalletPass.Builder.class);
    }

    // Construct using org.WalletPass.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        AbstractMessage.BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    /**
     * When alwaysUseFieldBuilders is on, the nested field builder is created eagerly instead of on
     * first access.
     */
    private void maybeForceBuilderInitialization() {
      if (WalletPass.alwaysUseFieldBuilders) {
        getCredentialFieldBuilder();
      }
    }
    /**
     * Resets every field and presence bit. The nested credential builder is disposed so it stops
     * reporting changes to this builder.
     */
    @Override
    public Builder clear() {
      super.clear();
      bitField0_ = 0;
      id_ = "";
      cardTemplateId_ = "";
      employeeId_ = "";
      siteCode_ = "";
      cardNumber_ = "";
      fullName_ = "";
      classification_ = "";
      startDate_ = 0;
      expirationDate_ = 0;
      installUrl_ = "";
      extId_ = "";
      credentialType_ = 0;
      credential_ = null;
      if (credentialBuilder_ != null) {
        credentialBuilder_.dispose();
        credentialBuilder_ = null;
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return WalletProto.internal_static_org_WalletPass_descriptor;
    }

    @Override
    public WalletPass getDefaultInstanceForType() {
      return WalletPass.getDefaultInstance();
    }

    /**
     * Never throws in practice, because isInitialized is always true for this type.
     */
    @Override
    public WalletPass build() {
      WalletPass result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    /**
     * Builds without an initialization check. Fields are copied only when at least one presence
     * bit is set, which saves work for empty builders.
     */
    @Override
    public WalletPass buildPartial() {
      WalletPass result = new WalletPass(this);
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    /**
     * Copies only the fields whose bits are set in the builder. Unset fields in the result keep
     * the defaults from the private constructor. Bits are ORed into the result, not assigned.
     */
    private void buildPartial0(WalletPass result) {
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.id_ = id_;
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.cardTemplateId_ = cardTemplateId_;
        to_bitField0_ |= 0x00000002;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.employeeId_ = employeeId_;
        to_bitField0_ |= 0x00000004;
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        result.siteCode_ = siteCode_;
        to_bitField0_ |= 0x00000008;
      }
      if (((from_bitField0_ & 0x00000010) != 0)) {
        result.cardNumber_ = cardNumber_;
        to_bitField0_ |= 0x00000010;
      }
      if (((from_bitField0_ & 0x00000020) != 0)) {
        result.fullName_ = fullName_;
        to_bitField0_ |= 0x00000020;
      }
      if (((from_bitField0_ & 0x00000040) != 0)) {
        result.classification_ = classification_;
        to_bitField0_ |= 0x00000040;
      }
      if (((from_bitField0_ & 0x00000080) != 0)) {
        result.startDate_ = startDate_;
        to_bitField0_ |= 0x00000080;
      }
      if (((from_bitField0_ & 0x00000100) != 0)) {
        result.expirationDate_ = expirationDate_;
        to_bitField0_ |= 0x00000100;
      }
      if (((from_bitField0_ & 0x00000200) != 0)) {
        result.installUrl_ = installUrl_;
        to_bitField0_ |= 0x00000200;
      }
      if (((from_bitField0_ & 0x00000400) != 0)) {
        result.extId_ = extId_;
        to_bitField0_ |= 0x00000400;
      }
      if (((from_bitField0_ & 0x00000800) != 0)) {
        result.credentialType_ = credentialType_;
        to_bitField0_ |= 0x00000800;
      }
      if (((from_bitField0_ & 0x00001000) != 0)) {
        // If the credential is being edited through its builder, a snapshot is built here.
        // Otherwise the stored message is shared, which works because built messages are
        // immutable.
        result.credential_ = credentialBuilder_ == null
            ? credential_
            : credentialBuilder_.build();
        to_bitField0_ |= 0x00001000;
      }
      result.bitField0_ |= to_bitField0_;
    }

    @Override
    public Builder mergeFrom(Message other) {
      // A different message type goes through the base merge, which copies matching fields by
      // descriptor.
      if (other instanceof WalletPass) {
        return mergeFrom((WalletPass)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    /**
     * Merge rules: each string, number or enum set in other overwrites the value here, fields
     * unset in other are left untouched, the credential is merged recursively, and unknown fields
     * are appended.
     */
    public Builder mergeFrom(WalletPass other) {
      // Merging the shared default instance cannot change anything, so this returns at once.
      if (other == WalletPass.getDefaultInstance()) return this;
      if (other.hasId()) {
        // The stored object is shared as is, whether it is a String or a ByteString. Both are
        // immutable.
        id_ = other.id_;
        bitField0_ |= 0x00000001;
        onChanged();
      }
      if (other.hasCardTemplateId()) {
        cardTemplateId_ = other.cardTemplateId_;
        bitField0_ |= 0x00000002;
        onChanged();
      }
      if (other.hasEmployeeId()) {
        employeeId_ = other.employeeId_;
        bitField0_ |= 0x00000004;
        onChanged();
      }
      if (other.hasSiteCode()) {
        siteCode_ = other.siteCode_;
        bitField0_ |= 0x00000008;
        onChanged();
      }
      if (other.hasCardNumber()) {
        cardNumber_ = other.cardNumber_;
        bitField0_ |= 0x00000010;
        onChanged();
      }
      if (other.hasFullName()) {
        fullName_ = other.fullName_;
        bitField0_ |= 0x00000020;
        onChanged();
      }
      if (other.hasClassification()) {
        classification_ = other.classification_;
        bitField0_ |= 0x00000040;
        onChanged();
      }
      if (other.hasStartDate()) {
        setStartDate(other.getStartDate());
      }
      if (other.hasExpirationDate()) {
        setExpirationDate(other.getExpirationDate());
      }
      if (other.hasInstallUrl()) {
        installUrl_ = other.installUrl_;
        bitField0_ |= 0x00000200;
        onChanged();
      }
      if (other.hasExtId()) {
        extId_ = other.extId_;
        bitField0_ |= 0x00000400;
        onChanged();
      }
      if (other.hasCredentialType()) {
        setCredentialType(other.getCredentialType());
      }
      if (other.hasCredential()) {
        // The credential merges recursively: fields set in the incoming credential overwrite those
        // already here, instead of the whole credential being replaced.
        mergeCredential(other.getCredential());
      }
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    /**
     * No required fields, so a builder in any state can be built.
     */
    @Override
    public final boolean isInitialized() {
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // A null registry is rejected up front. The field parsing below passes it to nested reads
      // without checking it again.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            // Tag 0 means the input is exhausted, or a length-limited submessage has ended, so
            // parsing stops normally.
            case 0:
              done = true;
              break;
            // Each case label is (field number << 3) | wire type. For example, id is (1 << 3) | 2
            // = 10, start_date is (8 << 3) | 0 = 64, and credential_type is (12 << 3) | 0 = 96.
            // Renumbering a field in the schema changes these constants.
            case 10: {
              // Strings must be valid UTF-8. Malformed bytes make the parse fail with
              // InvalidProtocolBufferException instead of storing replacement characters.
              id_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            case 18: {
              cardTemplateId_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000002;
              break;
            } // case 18
            case 26: {
              employeeId_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000004;
              break;
            } // case 26
            case 34: {
              siteCode_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000008;
              break;
            } // case 34
            case 42: {
              cardNumber_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000010;
              break;
            } // case 42
            case 50: {
              fullName_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000020;
              break;
            } // case 50
            case 58: {
              classification_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000040;
              break;
            } // case 58
            case 64: {
              // uint32 is held in a signed int. Wire values above 2147483647 come back negative;
              // for example, 4294967295 reads as -1.
              startDate_ = input.readUInt32();
              bitField0_ |= 0x00000080;
              break;
            } // case 64
            case 72: {
              expirationDate_ = input.readUInt32();
              bitField0_ |= 0x00000100;
              break;
            } // case 72
            case 82: {
              installUrl_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000200;
              break;
            } // case 82
            case 90: {
              extId_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000400;
              break;
            } // case 90
            case 96: {
              // Any enum number is stored as read, including numbers CredentialType does not
              // define. Those read back as UNRECOGNIZED through getCredentialType but keep their
              // number through getCredentialTypeValue.
              credentialType_ = input.readEnum();
              bitField0_ |= 0x00000800;
              break;
            } // case 96
            // Tag 8002 is field 1000 with wire type 2 (length-delimited), since (1000 << 3) | 2 =
            // 8002. The nested message is parsed straight into the field builder, so a second
            // occurrence on the wire merges into the first instead of replacing it.
            case 8002: {
              input.readMessage(
                  getCredentialFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00001000;
              break;
            } // case 8002
            // Unrecognised tags are kept as unknown fields and written back out by writeTo. A
            // false return means an end-group tag closed the current group, so this message stops
            // there.
            default: {
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // An IOException wrapped inside the protobuf exception is rethrown as the plain
        // IOException, so callers see the underlying I/O failure.
        throw e.unwrapIOException();
      } finally {
        // This runs on failure too, so listeners of a parent builder learn about fields that were
        // read before the error.
        onChanged();
      } // finally
      return this;
    }
    /**
     * The builder's own presence bits, with the same layout as the message's bitField0_ and copied
     * across by buildPartial0.
     */
    private int bitField0_;

    /**
     * Not volatile, unlike the message field. Builders are not meant to be shared across threads.
     */
    private Object id_ = "";
    /**
     * Optional: wallet record identifier
     *
     * <code>optional string id = 1;</code>
     * @return Whether the id field is set.
     */
    public boolean hasId() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * Optional: wallet record identifier
     *
     * <code>optional string id = 1;</code>
     * @return The id.
     */
    public String getId() {
      Object ref = id_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        id_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * Optional: wallet record identifier
     *
     * <code>optional string id = 1;</code>
     * @return The bytes for id.
     */
    public ByteString
        getIdBytes() {
      Object ref = id_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8(
            (String) ref);
        id_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * Optional: wallet record identifier
     *
     * <code>optional string id = 1;</code>
     * @param value The id to set.
     * @return This builder for chaining.
     */
    public Builder setId(
        String value) {
      // Null is rejected. To unset the field use clearId; an empty string still counts as set.
      if (value == null) { throw new NullPointerException(); }
      id_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * Optional: wallet record identifier
     *
     * <code>optional string id = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearId() {
      // Resets the value to the default ("") and clears the presence bit, so hasId is false
      // afterwards.
      id_ = getDefaultInstance().getId();
      bitField0_ = (bitField0_ & ~0x00000001);
      onChanged();
      return this;
    }
    /**
     * Optional: wallet record identifier
     *
     * <code>optional string id = 1;</code>
     * @param value The bytes for id to set.
     * @return This builder for chaining.
     */
    public Builder setIdBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // The bytes must be valid UTF-8, otherwise this throws. That keeps the field readable by
      // getId and writable as a string field.
      checkByteStringIsUtf8(value);
      id_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }

    private Object cardTemplateId_ = "";
    /**
     * <code>optional string card_template_id = 2;</code>
     * @return Whether the cardTemplateId field is set.
     */
    public boolean hasCardTemplateId() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>optional string card_template_id = 2;</code>
     * @return The cardTemplateId.
     */
    public String getCardTemplateId() {
      Object ref = cardTemplateId_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        cardTemplateId_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string card_template_id = 2;</code>
     * @return The bytes for cardTemplateId.
     */
    public ByteString
        getCardTemplateIdBytes() {
      Object ref = cardTemplateId_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8(
            (String) ref);
        cardTemplateId_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string card_template_id = 2;</code>
     * @param value The cardTemplateId to set.
     * @return This builder for chaining.
     */
    public Builder setCardTemplateId(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      cardTemplateId_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>optional string card_template_id = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearCardTemplateId() {
      cardTemplateId_ = getDefaultInstance().getCardTemplateId();
      bitField0_ = (bitField0_ & ~0x00000002);
      onChanged();
      return this;
    }
    /**
     * <code>optional string card_template_id = 2;</code>
     * @param value The bytes for cardTemplateId to set.
     * @return This builder for chaining.
     */
    public Builder setCardTemplateIdBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      cardTemplateId_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }

    private Object employeeId_ = "";
    /**
     * <code>optional string employee_id = 3;</code>
     * @return Whether the employeeId field is set.
     */
    public boolean hasEmployeeId() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>optional string employee_id = 3;</code>
     * @return The employeeId.
     */
    public String getEmployeeId() {
      Object ref = employeeId_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        employeeId_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string employee_id = 3;</code>
     * @return The bytes for employeeId.
     */
    public ByteString
        getEmployeeIdBytes() {
      Object ref = employeeId_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8(
            (String) ref);
        employeeId_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string employee_id = 3;</code>
     * @param value The employeeId to set.
     * @return This builder for chaining.
     */
    public Builder setEmployeeId(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      employeeId_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>optional string employee_id = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearEmployeeId() {
      employeeId_ = getDefaultInstance().getEmployeeId();
      bitField0_ = (bitField0_ & ~0x00000004);
      onChanged();
      return this;
    }
    /**
     * <code>optional string employee_id = 3;</code>
     * @param value The bytes for employeeId to set.
     * @return This builder for chaining.
     */
    public Builder setEmployeeIdBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      employeeId_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }

    private Object siteCode_ = "";
    /**
     * <code>optional string site_code = 4;</code>
     * @return Whether the siteCode field is set.
     */
    public boolean hasSiteCode() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <code>optional string site_code = 4;</code>
     * @return The siteCode.
     */
    public String getSiteCode() {
      Object ref = siteCode_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        siteCode_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string site_code = 4;</code>
     * @return The bytes for siteCode.
     */
    public ByteString
        getSiteCodeBytes() {
      Object ref = siteCode_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8(
            (String) ref);
        siteCode_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string site_code = 4;</code>
     * @param value The siteCode to set.
     * @return This builder for chaining.
     */
    public Builder setSiteCode(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      siteCode_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }
    /**
     * <code>optional string site_code = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearSiteCode() {
      siteCode_ = getDefaultInstance().getSiteCode();
      bitField0_ = (bitField0_ & ~0x00000008);
      onChanged();
      return this;
    }
    /**
     * <code>optional string site_code = 4;</code>
     * @param value The bytes for siteCode to set.
     * @return This builder for chaining.
     */
    public Builder setSiteCodeBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      siteCode_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }

    private Object cardNumber_ = "";
    /**
     * <code>optional string card_number = 5;</code>
     * @return Whether the cardNumber field is set.
     */
    public boolean hasCardNumber() {
      return ((bitField0_ & 0x00000010) != 0);
    }
    /**
     * <code>optional string card_number = 5;</code>
     * @return The cardNumber.
     */
    public String getCardNumber() {
      Object ref = cardNumber_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        cardNumber_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string card_number = 5;</code>
     * @return The bytes for cardNumber.
     */
    public ByteString
        getCardNumberBytes() {
      Object ref = cardNumber_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8(
            (String) ref);
        cardNumber_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string card_number = 5;</code>
     * @param value The cardNumber to set.
     * @return This builder for chaining.
     */
    public Builder setCardNumber(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      cardNumber_ = value;
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }
    /**
     * <code>optional string card_number = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearCardNumber() {
      cardNumber_ = getDefaultInstance().getCardNumber();
      bitField0_ = (bitField0_ & ~0x00000010);
      onChanged();
      return this;
    }
    /**
     * <code>optional string card_number = 5;</code>
     * @param value The bytes for cardNumber to set.
     * @return This builder for chaining.
     */
    public Builder setCardNumberBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      cardNumber_ = value;
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }

    private Object fullName_ = "";
    /**
     * <code>optional string full_name = 6;</code>
     * @return Whether the fullName field is set.
     */
    public boolean hasFullName() {
      return ((bitField0_ & 0x00000020) != 0);
    }
    /**
     * <code>optional string full_name = 6;</code>
     * @return The fullName.
     */
    public String getFullName() {
      Object ref = fullName_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        fullName_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string full_name = 6;</code>
     * @return The bytes for fullName.
     */
    public ByteString
        getFullNameBytes() {
      Object ref = fullName_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8(
            (String) ref);
        fullName_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string full_name = 6;</code>
     * @param value The fullName to set.
     * @return This builder for chaining.
     */
    public Builder setFullName(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      fullName_ = value;
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }
    /**
     * <code>optional string full_name = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearFullName() {
      fullName_ = getDefaultInstance().getFullName();
      bitField0_ = (bitField0_ & ~0x00000020);
      onChanged();
      return this;
    }
    /**
     * <code>optional string full_name = 6;</code>
     * @param value The bytes for fullName to set.
     * @return This builder for chaining.
     */
    public Builder setFullNameBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      fullName_ = value;
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }

    private Object classification_ = "";
    /**
     * <code>optional string classification = 7;</code>
     * @return Whether the classification field is set.
     */
    public boolean hasClassification() {
      return ((bitField0_ & 0x00000040) != 0);
    }
    /**
     * <code>optional string classification = 7;</code>
     * @return The classification.
     */
    public String getClassification() {
      Object ref = classification_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        classification_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string classification = 7;</code>
     * @return The bytes for classification.
     */
    public ByteString
        getClassificationBytes() {
      Object ref = classification_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8(
            (String) ref);
        classification_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string classification = 7;</code>
     * @param value The classification to set.
     * @return This builder for chaining.
     */
    public Builder setClassification(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      classification_ = value;
      bitField0_ |= 0x00000040;
      onChanged();
      return this;
    }
    /**
     * <code>optional string classification = 7;</code>
     * @return This builder for chaining.
     */
    public Builder clearClassification() {
      classification_ = getDefaultInstance().getClassification();
      bitField0_ = (bitField0_ & ~0x00000040);
      onChanged();
      return this;
    }
    /**
     * <code>optional string classification = 7;</code>
     * @param value The bytes for classification to set.
     * @return This builder for chaining.
     */
    public Builder setClassificationBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      classification_ = value;
      bitField0_ |= 0x00000040;
      onChanged();
      return this;
    }

    private int startDate_ ;
    /**
     * <code>optional uint32 start_date = 8;</code>
     * @return Whether the startDate field is set.
     */
    @Override
    public boolean hasStartDate() {
      return ((bitField0_ & 0x00000080) != 0);
    }
    /**
     * <code>optional uint32 start_date = 8;</code>
     * @return The startDate.
     */
    @Override
    public int getStartDate() {
      return startDate_;
    }
    /**
     * <code>optional uint32 start_date = 8;</code>
     * @param value The startDate to set.
     * @return This builder for chaining.
     */
    public Builder setStartDate(int value) {

      // Any int is accepted. Negative values stand for uint32 values above 2147483647 and are
      // written as such.
      startDate_ = value;
      bitField0_ |= 0x00000080;
      onChanged();
      return this;
    }
    /**
     * <code>optional uint32 start_date = 8;</code>
     * @return This builder for chaining.
     */
    public Builder clearStartDate() {
      // Clearing drops the bit and zeroes the value, so an unset field and one set to 0 stay
      // distinguishable only through hasStartDate.
      bitField0_ = (bitField0_ & ~0x00000080);
      startDate_ = 0;
      onChanged();
      return this;
    }

    private int expirationDate_ ;
    /**
     * <code>optional uint32 expiration_date = 9;</code>
     * @return Whether the expirationDate field is set.
     */
    @Override
    public boolean hasExpirationDate() {
      return ((bitField0_ & 0x00000100) != 0);
    }
    /**
     * <code>optional uint32 expiration_date = 9;</code>
     * @return The expirationDate.
     */
    @Override
    public int getExpirationDate() {
      return expirationDate_;
    }
    /**
     * <code>optional uint32 expiration_date = 9;</code>
     * @param value The expirationDate to set.
     * @return This builder for chaining.
     */
    public Builder setExpirationDate(int value) {

      expirationDate_ = value;
      bitField0_ |= 0x00000100;
      onChanged();
      return this;
    }
    /**
     * <code>optional uint32 expiration_date = 9;</code>
     * @return This builder for chaining.
     */
    public Builder clearExpirationDate() {
      bitField0_ = (bitField0_ & ~0x00000100);
      expirationDate_ = 0;
      onChanged();
      return this;
    }

    private Object installUrl_ = "";
    /**
     * <code>optional string install_url = 10;</code>
     * @return Whether the installUrl field is set.
     */
    public boolean hasInstallUrl() {
      return ((bitField0_ & 0x00000200) != 0);
    }
    /**
     * <code>optional string install_url = 10;</code>
     * @return The installUrl.
     */
    public String getInstallUrl() {
      Object ref = installUrl_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        installUrl_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string install_url = 10;</code>
     * @return The bytes for installUrl.
     */
    public ByteString
        getInstallUrlBytes() {
      Object ref = installUrl_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8(
            (String) ref);
        installUrl_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string install_url = 10;</code>
     * @param value The installUrl to set.
     * @return This builder for chaining.
     */
    public Builder setInstallUrl(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      installUrl_ = value;
      bitField0_ |= 0x00000200;
      onChanged();
      return this;
    }
    /**
     * <code>optional string install_url = 10;</code>
     * @return This builder for chaining.
     */
    public Builder clearInstallUrl() {
      installUrl_ = getDefaultInstance().getInstallUrl();
      bitField0_ = (bitField0_ & ~0x00000200);
      onChanged();
      return this;
    }
    /**
     * <code>optional string install_url = 10;</code>
     * @param value The bytes for installUrl to set.
     * @return This builder for chaining.
     */
    public Builder setInstallUrlBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      installUrl_ = value;
      bitField0_ |= 0x00000200;
      onChanged();
      return this;
    }

    private Object extId_ = "";
    /**
     * <code>optional string ext_id = 11;</code>
     * @return Whether the extId field is set.
     */
    public boolean hasExtId() {
      return ((bitField0_ & 0x00000400) != 0);
    }
    /**
     * <code>optional string ext_id = 11;</code>
     * @return The extId.
     */
    public String getExtId() {
      Object ref = extId_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        extId_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string ext_id = 11;</code>
     * @return The bytes for extId.
     */
    public ByteString
        getExtIdBytes() {
      Object ref = extId_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8(
            (String) ref);
        extId_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string ext_id = 11;</code>
     * @param value The extId to set.
     * @return This builder for chaining.
     */
    public Builder setExtId(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      extId_ = value;
      bitField0_ |= 0x00000400;
      onChanged();
      return this;
    }
    /**
     * <code>optional string ext_id = 11;</code>
     * @return This builder for chaining.
     */
    public Builder clearExtId() {
      extId_ = getDefaultInstance().getExtId();
      bitField0_ = (bitField0_ & ~0x00000400);
      onChanged();
      return this;
    }
    /**
     * <code>optional string ext_id = 11;</code>
     * @param value The bytes for extId to set.
     * @return This builder for chaining.
     */
    public Builder setExtIdBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      extId_ = value;
      bitField0_ |= 0x00000400;
      onChanged();
      return this;
    }

    private int credentialType_ = 0;
    /**
     * <code>optional CredentialType credential_type = 12;</code>
     * @return Whether the credentialType field is set.
     */
    @Override public boolean hasCredentialType() {
      return ((bitField0_ & 0x00000800) != 0);
    }
    /**
     * <code>optional CredentialType credential_type = 12;</code>
     * @return The enum numeric value on the wire for credentialType.
     */
    @Override public int getCredentialTypeValue() {
      return credentialType_;
    }
    /**
     * <code>optional CredentialType credential_type = 12;</code>
     * @param value The enum numeric value on the wire for credentialType to set.
     * @return This builder for chaining.
     */
    public Builder setCredentialTypeValue(int value) {
      // The number is not checked against CredentialType. Unknown numbers are stored and
      // serialized as they are.
      credentialType_ = value;
      bitField0_ |= 0x00000800;
      onChanged();
      return this;
    }
    /**
     * <code>optional CredentialType credential_type = 12;</code>
     * @return The credentialType.
     */
    @Override
    public CredentialOuterClass.CredentialType getCredentialType() {
      CredentialOuterClass.CredentialType result = CredentialOuterClass.CredentialType.forNumber(credentialType_);
      return result == null ? CredentialOuterClass.CredentialType.UNRECOGNIZED : result;
    }
    /**
     * <code>optional CredentialType credential_type = 12;</code>
     * @param value The credentialType to set.
     * @return This builder for chaining.
     */
    public Builder setCredentialType(CredentialOuterClass.CredentialType value) {
      // Null is rejected. The enum's wire number is what gets stored.
      if (value == null) { throw new NullPointerException(); }
      bitField0_ |= 0x00000800;
      credentialType_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <code>optional CredentialType credential_type = 12;</code>
     * @return This builder for chaining.
     */
    public Builder clearCredentialType() {
      // Clearing stores 0, the first number in the enum, and drops the presence bit.
      bitField0_ = (bitField0_ & ~0x00000800);
      credentialType_ = 0;
      onChanged();
      return this;
    }

    /**
     * While credentialBuilder_ is null, this holds the value. Once the builder exists, this is
     * null and the builder holds the value instead.
     */
    private CredentialOuterClass.Credential credential_;
    private SingleFieldBuilder<
        CredentialOuterClass.Credential, CredentialOuterClass.Credential.Builder, CredentialOuterClass.CredentialOrBuilder> credentialBuilder_;
    /**
     * <code>optional Credential credential = 1000;</code>
     * @return Whether the credential field is set.
     */
    public boolean hasCredential() {
      return ((bitField0_ & 0x00001000) != 0);
    }
    /**
     * <code>optional Credential credential = 1000;</code>
     * @return The credential.
     */
    public CredentialOuterClass.Credential getCredential() {
      // Reads through the nested builder once it exists, so edits made through
      // getCredentialBuilder are visible here.
      if (credentialBuilder_ == null) {
        return credential_ == null ? CredentialOuterClass.Credential.getDefaultInstance() : credential_;
      } else {
        return credentialBuilder_.getMessage();
      }
    }
    /**
     * <code>optional Credential credential = 1000;</code>
     */
    public Builder setCredential(CredentialOuterClass.Credential value) {
      // Without a field builder, null is rejected directly. With one, the value is handed to
      // setMessage instead.
      if (credentialBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        credential_ = value;
      } else {
        credentialBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00001000;
      onChanged();
      return this;
    }
    /**
     * <code>optional Credential credential = 1000;</code>
     */
    public Builder setCredential(
        CredentialOuterClass.Credential.Builder builderForValue) {
      if (credentialBuilder_ == null) {
        credential_ = builderForValue.build();
      } else {
        credentialBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00001000;
      onChanged();
      return this;
    }
    /**
     * <code>optional Credential credential = 1000;</code>
     */
    public Builder mergeCredential(CredentialOuterClass.Credential value) {
      // If a non-default credential is already set, value is merged field by field into it through
      // a builder. Otherwise value simply becomes the credential without any copying.
      if (credentialBuilder_ == null) {
        if (((bitField0_ & 0x00001000) != 0) &&
          credential_ != null &&
          credential_ != CredentialOuterClass.Credential.getDefaultInstance()) {
          getCredentialBuilder().mergeFrom(value);
        } else {
          credential_ = value;
        }
      } else {
        credentialBuilder_.mergeFrom(value);
      }
      if (credential_ != null) {
        bitField0_ |= 0x00001000;
        onChanged();
      }
      return this;
    }
    /**
     * <code>optional Credential credential = 1000;</code>
     */
    public Builder clearCredential() {
      // The nested builder is disposed so that changes made through it no longer reach this
      // builder.
      bitField0_ = (bitField0_ & ~0x00001000);
      credential_ = null;
      if (credentialBuilder_ != null) {
        credentialBuilder_.dispose();
        credentialBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>optional Credential credential = 1000;</code>
     */
    public CredentialOuterClass.Credential.Builder getCredentialBuilder() {
      // Asking for the nested builder marks the field as present even if nothing is set on it, so
      // an empty credential will be serialized.
      bitField0_ |= 0x00001000;
      onChanged();
      return getCredentialFieldBuilder().getBuilder();
    }
    /**
     * <code>optional Credential credential = 1000;</code>
     */
    public CredentialOuterClass.CredentialOrBuilder getCredentialOrBuilder() {
      // Gives a read view without creating a nested builder, unlike getCredentialBuilder.
      if (credentialBuilder_ != null) {
        return credentialBuilder_.getMessageOrBuilder();
      } else {
        return credential_ == null ?
            CredentialOuterClass.Credential.getDefaultInstance() : credential_;
      }
    }
    /**
     * <code>optional Credential credential = 1000;</code>
     */
    private SingleFieldBuilder<
        CredentialOuterClass.Credential, CredentialOuterClass.Credential.Builder, CredentialOuterClass.CredentialOrBuilder>
        getCredentialFieldBuilder() {
      // Created on first use and seeded with the current value. credential_ is then nulled so the
      // builder is the only copy, and isClean decides whether change notices propagate upward
      // right away.
      if (credentialBuilder_ == null) {
        credentialBuilder_ = new SingleFieldBuilder<>(
            getCredential(),
            getParentForChildren(),
            isClean());
        credential_ = null;
      }
      return credentialBuilder_;
    }

    // @@protoc_insertion_point(builder_scope:org.WalletPass)
  }

  // @@protoc_insertion_point(class_scope:org.WalletPass)
  private static final WalletPass DEFAULT_INSTANCE;
  static {
    // The shared empty instance: nothing is set and all values are defaults. newBuilder,
    // getDefaultInstance and the merge shortcut all compare against or start from it.
    DEFAULT_INSTANCE = new WalletPass();
  }

  public static WalletPass getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<WalletPass>
      PARSER = new AbstractParser<WalletPass>() {
    @Override
    public WalletPass parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Parsing happens in a fresh builder. On any failure the fields read so far are attached to
      // the exception as the unfinished message.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        // Cannot happen for this type, which has no required fields, but it is still reported as a
        // parse error if it does.
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        // Any other I/O failure is wrapped so that this parser only ever throws
        // InvalidProtocolBufferException.
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial, not build, so the parse itself never runs an initialization check.
      return builder.buildPartial();
    }
  };

  public static Parser<WalletPass> parser() {
    return PARSER;
  }

  @Override
  public Parser<WalletPass> getParserForType() {
    return PARSER;
  }

  @Override
  public WalletPass getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
