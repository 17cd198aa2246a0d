package cmr.lib.containers;

import cmr.lib.data.AttributeInfo;
import cmr.lib.data.DataException;
import cmr.lib.data.IndexSet;

/**
 * A source of record-organised data: variables, their descriptions and blocks of their values.
 */
public interface DataReader {
  /** Number of records, at least 1 for an open data set. */
  int numberRecords() throws DataException;

  String[] getVariableNames() throws DataException;

  /** Description of a variable; its attributes are filled only when withAttributes is true. */
  VariableInfo getVariableInfo(String name, boolean withAttributes) throws DataException;

  /** The global attributes, never null. */
  AttributeInfo[] getAttributeInfo() throws DataException;

  boolean isScalar(String name) throws DataException;

  boolean isVector(String name) throws DataException;

  /**
   * One container per index of records, each holding one component per name, selected by one
   * index set per non-record dimension (outermost first); squeeze false keeps every dimension.
   */
  DataRecordContainer extractData(String[] names, IndexSet records, IndexSet[] dims,
      boolean squeeze) throws DataException;
}
