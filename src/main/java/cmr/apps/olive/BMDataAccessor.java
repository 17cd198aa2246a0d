package cmr.apps.olive;

import cmr.lib.containers.DataRecordContainer;
import cmr.lib.containers.VariableInfo;
import cmr.lib.containers.readers.NetCDFReader;
import cmr.lib.data.AttributeInfo;
import cmr.lib.data.DataException;
import cmr.lib.data.DimensionInfo;
import cmr.lib.data.IndexSet;
import cmr.lib.data.RangeSet;
import cmr.lib.geom.Geometry;
import cmr.lib.text.StringSupport;
import cmr.lib.util.Assert;
import cmr.lib.util.GUIUtilities;

import java.io.File;
import java.util.Vector;

/**
 * A subclass of generic NetCDFDataAccessor for dealing with
 * a BMP-specific type of files, such as the BMP example files.
 * It extracts the geometry from a tpl/bgm.
 */
public class BMDataAccessor extends NetCDFDataAccessor {
    /** Name of water column layer. */
    protected final static String wcLayer = "Water column";
    /** Name of sediment layer. */
    protected final static String sedLayer = "Sediment";
    /** Contains the 3D geometry information. */
    protected BMPolygonPatch3D bmRegion = null;
    /** Tracks whether the BMGeometry has been built or not. */
    private boolean geometryBuilt = false;
    /**
     * Tracks the previous dimensions so the geometry updates
     * correctly. The geometry is 0-D, 1-D, or 2-D depending
     * on the num dims of the data object. So if the number of
     * dims changes, the geometry must be updated.
     */
    private int nDims = Integer.MIN_VALUE;
    /** The name of the bgm geometry file. */
    protected String gfname = "bm.bgm";
    /** The name of the template file. */
    protected String tfname = "bm.tpl";
    /** Tracks the currently selected layer type. */
    protected boolean isWaterColumn = true;
    /**
     * Sets the template filename. This method should be called before
     * open() is called. The name of the bgm is taken from the
     * "geometry" attribute of the data file when it is opened.
     */
    public void setTemplate(String filename) {
        if( filename!=null ) tfname = filename;
    }
    /**
     * Opens the current filename, reads in all of the currently
     * selected data and initializes the geometry within the canvas.
     */
    public void open(String filename) throws DataException {
        // The superclass must open the file first, because the attribute list read below comes
        // from it.
        super.open(filename);
        try {
            AttributeInfo[] ainfo = getAttributeInfo();
            int wcnz = 0, sednz = 0, x;
            // See if the BMP-specific attributes give any extra info.
            for(x = 0; x<ainfo.length; x++) {
                if( ainfo[x].name.equalsIgnoreCase("geometry") ) {
                    // Trailing NUL characters are removed before the value is used as a path.
                    String str = StringSupport.removeTailZero(
                      new String((String)ainfo[x].data));
                    // A path starting with '/' is used as given. Any other name is resolved
                    // against the data file's directory, or against "." when the filename has no
                    // parent.
                    if( str.startsWith("/") ) gfname = str;
                    else {
                        // Assume the bgm file is in the same directory as
                        // the data netcdf.
                        String fname = new File(filename).getParent();
                        if( fname==null ) fname = ".";
                        gfname = fname + "/" + str;
                    }
                }
                else if( ainfo[x].name.equalsIgnoreCase("wcnz") ) {
                    // An attribute of another type is ignored, and the count stays 0.
                    try { wcnz = ((Integer)ainfo[x].data).intValue(); }
                    catch(Exception ign) { }
                }
                else if( ainfo[x].name.equalsIgnoreCase("sednz") ) {
                    try { sednz = ((Integer)ainfo[x].data).intValue(); }
                    catch(Exception ign) { }
                }
            }// end for x
            // Try reading in the geometry. Assume the layers are stacked
            // in natural "z" order, starting at index 0.
            bmRegion = new BMPolygonPatch3D(tfname, gfname);
            geometryBuilt = false;
            // Water layers occupy the first wcnz z indices and sediment layers follow.
            // forwardIndiceMap and inverseIndiceMap rely on this order.
            bmRegion.nWaterLayers = wcnz;
            bmRegion.nSedimentLayers = sednz;
            bmRegion.setCurrentBox(0);
        }
        catch(DataException de) { throw de; }
        catch(Exception e) { GUIUtilities.displayException(e); System.exit(1); }
    }
    /**
     * Returns true if the passed filename is a NetCDF that can be
     * opened and has a variable called nominal_dz.
     */
    public static boolean isValidType(String filename) {
        boolean retval = false;
        NetCDFReader ncr = new NetCDFReader();
        try {
            ncr.open(filename);
            // Any failure to open or read the file counts as an invalid type, never as an error.
            if( ncr.getVariableInfo("nominal_dz", false)!=null) retval = true;
            ncr.close();
        }
        catch(Exception ign) {
            try { ncr.close(); } catch(Exception ce) { }
        }
        return retval;
    }
    /**
     * Returns the names of the currently loaded data.
     */
    public String[] getVariableNames() throws DataException {
        Vector vnvec = new Vector();
        String[] vn = super.getVariableNames();
        for(int x = 0; x<vn.length; x++) vnvec.addElement(vn[x]);
        String[] retval = new String[vnvec.size()];
        vnvec.copyInto(retval);
        return retval;
    }
    /**
     * A simple wrapper around super class method. The variables are
     * expanded into their components and the index sets are mapped
     * onto the currently selected layer type.
     */
    public DataRecordContainer extractData(String[] fullvars, IndexSet rec,
      IndexSet[] dims, boolean big_endian) throws DataException {
        // Each name expands through getComponentNames. Here every name maps only to itself, so the
        // expanded list equals fullvars in order.
        Vector decomp = new Vector();
        for(int y = 0; y<fullvars.length; y++) {
            String[] svars = getComponentNames(fullvars[y]);
            for(int x = 0; x<svars.length; x++) decomp.addElement(svars[x]);
        }
        String[] expanded = new String[decomp.size()];
        decomp.copyInto(expanded);
        // forwards sensitive indice mappings.
        return super.extractData(expanded, rec, forwardIndiceMap(dims),
          big_endian);
    }
    /**
     * A simple wrapper around super class method that sets the
     * descriptive name of the variable info and maps its dimensions
     * onto the currently selected layer type.
     */
    public VariableInfo getVariableInfo(String descName, boolean fullmeta)
      throws DataException {
        // descName and dims are changed on the clone, not on the object the superclass returned.
        VariableInfo retval = super.getVariableInfo(
          getComponentNames(descName)[0], fullmeta).clone();
        retval.descName = descName;
        // inverse sensitive mapping.
        retval.dims = inverseIndiceMap(retval.dims);
        return retval;
    }
    /**
     * A simple wrapper around super class method.
     */
    public boolean isTimeVarying(String descName) throws DataException {
        return super.isTimeVarying(getComponentNames(descName)[0]);
    }
    /**
     * A simple wrapper around super class method.
     */
    public boolean isScalar(String descName) throws DataException {
        // scalar if the number of components == 1.
        return getComponentNames(descName).length==1;
    }
   /**
    * Same as super class method, but we return a single string array.
    */
    public String[] getComponentNames(String descName)
      throws DataException {
        // Every variable is its own only component, so isScalar always returns true for this
        // accessor.
        return new String[] { descName };
    }
    /**
     * Returns whether the geometry is time-varying. Assume never
     * since bgm information is constant.
     */
    public boolean isGeometryTimeVarying(String varName) throws DataException {
        return false;
    }
    /**
     * Returns a single element array of BMGeometry, or null if no
     * geometry has been read. Presently ignores all index information.
     */
    public Geometry[] getGeometry(String varName, IndexSet iset)
      throws DataException {
        // The lookup runs before the null check, so an unknown variable still raises DataException
        // even when no geometry was read.
        VariableInfo vinfo = getVariableInfo(varName, false);
        int idsize = vinfo.dims!=null ? vinfo.dims.length : 0;
        if( bmRegion==null ) return null;
        // The grids are rebuilt after a layer type change, or when this variable's dimension count
        // differs from the last build. A variable with no dimensions records its count but builds
        // nothing.
        if( (!geometryBuilt) || (idsize!=nDims) ) {
            // Manage the dz arrays using the z-dimensions.
            if( idsize==2 ) {
                // 2D dataset. Read in the 2D dz array.
                DimensionInfo[] dz_dims = getVariableInfo("dz", false).dims;
                // dz goes through extractData and uses dims already reduced by getVariableInfo.
                // Only the rows of the selected layer type are read, and they come from record 0
                // only.
                DataRecordContainer drc = extractData(new String[] { "dz" },
                  new RangeSet(0), DimensionInfo.getIndexSets(dz_dims), false);
                int[] iarray = drc.getDimensions();
                double[][] dzhold = new double[iarray[0]][];
                for(int x = 0; x<dzhold.length; x++) {
                    dzhold[x] = drc.getDataContainer(0).getDouble2D(0)[x];
                }
                // Convert into a zgrid array.
                bmRegion.createZGrids(createZGrids(dzhold), false);
                bmRegion.setCurrentBox(bmRegion.getCurrentBox());
                geometryBuilt = true;
            }
            else if( idsize==1 ){
                // 1D dataset. Just build the box grid.
                bmRegion.createZGrids(null, false);
                geometryBuilt = true;
                bmRegion.setCurrentBox(bmRegion.getCurrentBox());
            }
            nDims = idsize;
        }
        return new Geometry[] { bmRegion };
    }
    /**
     * Converts each row of layer thicknesses into layer boundaries.
     * The first boundary of a row is the negated sum of its thicknesses,
     * and each following boundary adds the next thickness, so a row of
     * n thicknesses gives n+1 boundaries ending at 0.
     */
    public double[][] createZGrids(double[][] zstr) {
        double[][] retval = new double[zstr.length][];
        for(int x = 0; x<zstr.length; x++) {
            retval[x] = new double[zstr[x].length+1];
            // Total depth of this row.
            double z = 0;
            for(int y = 0; y<zstr[x].length; y++) {
                z -= zstr[x][y];
            }
            // Example: thicknesses {2, 3, 5} have a total of 10, giving boundaries {-10, -8, -5,
            // 0}. An empty row gives {0}.
            retval[x][0] = z;
            for(int y = 1; y<retval[x].length; y++) {
                retval[x][y] = retval[x][y-1] + zstr[x][y-1];
            }
        }// end for x
        return retval;
    }
    /**
     * Returns the valid "water column" and "sediment" layers.
     */
    public String[] getLayerTypes() throws DataException {
        return new String[] { wcLayer, sedLayer };
    }
    /**
     * Returns the currently selected "water column" or "sediment" layer.
     */
    public String getDefaultLayerType() throws DataException {
        return isWaterColumn ? wcLayer : sedLayer;
    }
    /**
     * Sets the default "water column" or "sediment" layer.
     */
    public void setDefaultLayerType(String layertype) throws DataException {
        // Names are compared case-sensitively with those from getLayerTypes. A null layertype
        // throws NullPointerException.
        if( layertype.equals(wcLayer) ) {
            // Choosing the type already selected keeps the built geometry.
            if( isWaterColumn ) return;
            isWaterColumn = true;
            // Must create the geometry grids.
            geometryBuilt = false;
        }
        else if( layertype.equals(sedLayer) ) {
            if( !isWaterColumn ) return;
            isWaterColumn = false;
            // Must create the geometry grids.
            geometryBuilt = false;
        }
        else throw new DataException(layertype+" is an unsupported layer"+
          " type.");
    }
    /**
     * Returns the fully-qualified class name for this DataAccessor.
     */
    public String toString() {
        return new String("cmr.apps.olive.BMDataAccessor");
    }
    /**
     * Returns the string stripping off any NULL character(s).
     */
    public String getTimeUnits() throws DataException {
        String retval = super.getTimeUnits();
        if( retval!=null ) retval = StringSupport.removeTailZero(retval);
        return retval;
    }
    /**
     * Returns the BMPolygonPatch3D used for this class.
     */
    public BMPolygonPatch3D getBMRegion() { return bmRegion; }
    /**
     * Takes the given set of indices, and returns them, unless
     * the index sets refer to the water column or the sediment column
     * (sizeof(sets)==2 and the 2nd set is RangeSet).
     * The indices used by this class require the 2nd index (which always
     * refers to the z-column) be shifted based upon whether the sediment
     * or water column portion is selected. The resulting IndexSet
     * array can then be properly passed onto read data request methods
     * within the NetCDFDataAccessor super class.
     */
    protected IndexSet[] forwardIndiceMap(IndexSet[] sets) {
        IndexSet[] retval = sets;
        // Only requests with exactly two index sets are remapped. Null or any other count is
        // passed on unchanged.
        if( sets!=null && sets.length==2 ) {
            // Interpret the indices, 1st index is 0-based.
            retval = new IndexSet[2];
            retval[0] = sets[0];
            // The shift below applies only to a RangeSet, and the assertion states that
            // precondition.
            Assert.that(sets[1] instanceof RangeSet);
            RangeSet rs = (RangeSet)sets[1];
            int offset = 0;
            // Sediment indices are offset by the water layer count. With 10 water layers, a
            // sediment range with start 0 and end 3 reads z indices 10 through 13.
            if( !isWaterColumn ) offset = bmRegion.nWaterLayers;
            retval[1] = new RangeSet(rs.start()+offset, rs.end()+offset,
              rs.stride());
        }
        return retval;
    }
    /**
     * Takes the given set of dimension information, and returns them,
     * unless the passed info represents a two-dimensional variable.
     * The 2nd dimension is then reduced by the number of layers that
     * belong to the layer type not currently selected.
     */
    protected DimensionInfo[] inverseIndiceMap(DimensionInfo[] dims) {
        DimensionInfo[] retval = dims;
        if( dims!=null && dims.length==2 ) {
            // Interpret the indices, 2nd index is 0-based.
            retval = new DimensionInfo[2];
            retval[0] = dims[0];
            // The length shrinks by the count of the unselected type. With 10 water and 4 sediment
            // layers over 14 z entries, water sees a length of 10 and sediment sees 4.
            int offset = bmRegion.nSedimentLayers;
            if( !isWaterColumn ) offset = bmRegion.nWaterLayers;
            retval[1] = new DimensionInfo(dims[1].name, dims[1].length-offset);
        }
        return retval;
    }
}
