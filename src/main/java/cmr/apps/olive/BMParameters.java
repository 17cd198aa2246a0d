/*
 * Reads a box-model geometry file against a parameter template and exposes one label, polygon and
 * centre point per box, plus a bounding polygon for all boxes. The constructor does all the work.
 * It finds the "BM POLYGONS" structure and the "BM BOUNDING POLYGON" group among the top-level
 * parameters. It then walks each structure element to fill the three per-box arrays by parameter
 * description. It turns vertex groups into polygons through groupParameterToPolygon and finally
 * checks that every slot was filled.
 */
package cmr.apps.olive;

import cmr.lib.geom.GeoPoint;
import cmr.lib.geom.GeoPolygon;
import cmr.lib.text.param.GroupParameter;
import cmr.lib.text.param.Parameter;
import cmr.lib.text.param.ParameterException;
import cmr.lib.text.param.ParameterFile;
import cmr.lib.text.param.ParameterFileTemplate;
import cmr.lib.text.param.ParameterList;
import cmr.lib.text.param.SimpleParameter;
import cmr.lib.text.param.StructureParameter;

import java.io.IOException;
import java.text.ParseException;
import java.util.Vector;

/**
* Reads parameters that decribe the box model geometry.<p>
* Geometry consists of one-or-more boxes, each with its
* polygon, centre and label, and the bounding polygon for all boxes.
*
*/
public 
class BMParameters
{
    protected int nBoxes = 0;
    protected String[] boxLabels = null;
    protected GeoPolygon[] boxes = null;
    protected GeoPoint[] centers = null;
    protected GeoPolygon boundBox = null;
    

    /**
     * A null or empty name falls back to bm.tpl or bm.geom. Any missing or wrongly typed section
     * throws ParameterException, so a constructed object always has nBoxes above zero and a
     * non-null label, polygon and centre for every box.
     */
    public 
    BMParameters(String templateFile, String geometryFile)
	throws IOException, ParseException, ParameterException
    {
	// general things
	if (templateFile == null) templateFile = new String("bm.tpl");
	else if (templateFile.equals("")) templateFile = "bm.tpl";
	
	if (geometryFile == null) geometryFile = new String("bm.geom");
	else if (geometryFile.equals("")) geometryFile = "bm.geom";

	ParameterFileTemplate template =
	    new ParameterFileTemplate(templateFile);
	ParameterFile pf =
	    new ParameterFile(geometryFile, template);

	
	StructureParameter sp = null;
	GroupParameter gp = null;


	// scan the _parents_ 
	Vector plVect = pf.getParentParameters();

	// If a description occurs more than once among the parents, the last match is the one kept.
	for (int i = 0; i < plVect.size(); i++) {
	    Parameter par = (Parameter)plVect.elementAt(i);

	    // these elements must be described by the expected parameter types
	    if (par.getDescription().equalsIgnoreCase("BM POLYGONS")) {
		if (par instanceof StructureParameter)
		    sp = (StructureParameter)par;
		else 
		    throw new ParameterException("Boxes must be described by a STRUCTURE parameter");
	    }
	    if (par.getDescription().equalsIgnoreCase("BM BOUNDING POLYGON")) {
		if (par instanceof GroupParameter)
		    gp = (GroupParameter)par;
		else 
		    throw new ParameterException("Bounding box must be described by a GROUP parameter");
	    }
	}
	
	if (sp == null)
	    throw new ParameterException("Could not find a template for BM boxes");

	// Each structure element is one box, so three elements give arrays of length 3, indexed 0 to
	// 2.
	nBoxes = sp.numberElements();
	if (nBoxes == 0)
	    throw new ParameterException("No polygons to read");

	boxLabels = new String[nBoxes];
	boxes = new GeoPolygon[nBoxes];
	centers = new GeoPoint[nBoxes];

	// examine each box.
	for (int iBox = 0; iBox < nBoxes; iBox++) {
	    ParameterList pl = sp.getElement(iBox);
	
	    // Read the box
	    for (int i = 0; i < pl.numberParameters(); i++) {
		// Parameters with other descriptions are skipped. A repeated description overwrites the
		// value read earlier for the same box.
		Parameter par = pl.getParameter(i);
		if (par.getDescription().equalsIgnoreCase("BM POLYGON LABEL")) {
		    if (par instanceof SimpleParameter) 
			   boxLabels[iBox] = new String(((SimpleParameter)par).getValue());
		    else throw new ParameterException("Box labels must be described by SIMPLE parameter");
		} 
		else if (par.getDescription().equalsIgnoreCase("BM POLYGON CENTER")) {
		    // Only the first row of the centre group is read: column 0 becomes x and column 1
		    // becomes y.
		    if (par instanceof GroupParameter) 
			   centers[iBox] = new GeoPoint(((GroupParameter)par).doubleValue(0,0),
						       ((GroupParameter)par).doubleValue(0,1));
		    else throw new ParameterException("Polygon Centers must be descibed by GROUP parameter");
		}
		else if (par.getDescription().equalsIgnoreCase("BM POLYGON VERTEX")) {
		    if (par instanceof GroupParameter) 
			   boxes[iBox] = groupParameterToPolygon((GroupParameter)par);
		    else throw new ParameterException("Polygon Vertices must be described by GROUP parameter");
		}
	    } // for (i)   
	} // for(iBox)
	
	// read the boundary polygon (which is necessary)
	if (gp == null) 
	    throw new ParameterException("Could not find a template for BM bounding box");

	// The bounding group is checked only after all boxes are parsed, so box errors are reported
	// before a missing bounding polygon.
	boundBox = groupParameterToPolygon(gp);
	
	// Polygons ready...
	for (int iBox = 0; iBox < nBoxes; iBox++) {
	    // This pass catches an element that lacked one of the three descriptions. For example, a
	    // second box with no centre fails here as "box No.1", since the index is zero-based.
	    if (boxLabels[iBox] == null) 
		throw new ParameterException("BM geometry: box No."+iBox+": label missing");
	    if (boxes[iBox] == null)
		throw new ParameterException("BM geometry: box No."+iBox+": polygon not created");
	    if (centers[iBox] == null) 
		throw new ParameterException("BM geometry: box No."+iBox+" inner point missing");
	}
	if (boundBox == null) 
	    throw new ParameterException("BM geometry: bound box not created");

    } // constructor
    
    
    /**
    * Converts group parameter into the polygon geoobject
    * 
    * @param gp the group parametr containing vertices (latlon)
    * @return the polygon absed upon gp 
    */
    private 
    GeoPolygon groupParameterToPolygon(GroupParameter gp)
    {
	// Each row is one vertex, with column 0 as x and column 1 as y. A 4-row group gives a 4-vertex
	// polygon, and any further columns are ignored.
	int n = gp.numberRows();
	double x[] = new double[n];
	double y[] = new double[n];
	
	for (int i = 0; i < n; i++) {
	    x[i] = gp.doubleValue(i,0);
	    y[i] = gp.doubleValue(i,1);
	}
	return new GeoPolygon(x,y,n);
    } // groupParameterToPolygon
    

    /**
     * The getters return the internal arrays themselves, not copies, so a caller's changes show up
     * in this object.
     */
    public int numberBoxes() { return nBoxes; }
    public String[] getBoxLabels() { return boxLabels; }
    public GeoPolygon[] getBoxes() { return boxes; }
    public GeoPoint[] getBoxCenters() { return centers; }
    public GeoPolygon getBoundBox() { return boundBox; }

}
