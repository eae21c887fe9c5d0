// Stand-in for the platform that loads this driver: what the fields of a card read mean.
package z9.om.cred.dataformat

enum class DataFormatField { CRED_NUM, FACILITY_CODE, ISSUE_CODE }

enum class DataFormatType { BINARY }
