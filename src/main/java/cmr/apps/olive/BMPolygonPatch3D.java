/*
 * Builds a 3D polygon patch from the box-model geometry that BMParameters reads. Labels, centres
 * and the bounding polygon are kept beside the polygons passed to the superclass. currentBox picks
 * the box whose ZArray getZArray returns, so setCurrentBox must come first on patches of rank
 * above one.
 */
package cmr.apps.olive;

import cmr.lib.geom.GeoPoint;
import cmr.lib.geom.GeoPolygon;
import cmr.lib.geom.GeoPolygonPatch3D;
import cmr.lib.geom.GeometryException;
import cmr.lib.geom.GridOutOfBoundsException;
import cmr.lib.geom.ZArray;
import cmr.lib.text.param.ParameterException;

import java.io.IOException;
import java.text.ParseException;

/**
* A patch of a number of boxes of the box model
* with a couple of useful additions 
*/
public 
class BMPolygonPatch3D extends GeoPolygonPatch3D
{
    public GeoPoint[] boxCenters = null;
    public String[] boxLabels = null;
    public GeoPolygon boundBox = null;
    public int nWaterLayers = 0;
    public int nSedimentLayers = 0;
    protected int currentBox;


    public BMPolygonPatch3D(String templateFile, String geometryFile)
	throws GeometryException, IOException, ParseException, ParameterException
    {
	// The superclass starts empty, and the polygons are installed afterwards through setPolygons.
	super(null,null,false);
	
	if (templateFile == null) templateFile = new String("bm.tpl");
	else if (templateFile == "") templateFile = "bm.tpl";
	
	BMParameters geometry = new BMParameters(templateFile,geometryFile);
	
	// set the polygons
	setPolygons(geometry.getBoxes());
	
	// copy other useful things
	boundBox = (GeoPolygon)geometry.getBoundBox().clone();

	// Labels are copied into a new array, but boxCenters shares the array held by the geometry
	// object.
	String[] tempLabels = geometry.getBoxLabels();
	boxLabels = new String[tempLabels.length];
	for (int i = 0; i < tempLabels.length; i++)
	    boxLabels[i] = new String(tempLabels[i]);

	boxCenters = geometry.getBoxCenters();
    } // constuctor


    /**
    * For one-rank used (e.g. bottom) overrides to return ZArray = null
    * Optimisation
    */
    public ZArray getZArray()
    {
	// A rank-one patch returns null whatever currentBox is.
	if (rank() == 1) return null;
	else return super.getZArray(currentBox);
    }


    public int getBox(GeoPoint point)
	throws GridOutOfBoundsException
    {
	return XYtoI(point);
    }

    
    public int numberBoxes() { return numberPolygons(); }

    
    public GeoPoint[] getCenters() 
    {
	int numbPol = numberPolygons();
	GeoPoint[] centers = boxCenters;
	
	// If the stored centres don't match the polygon count, for example 4 centres for 5 polygons,
	// all 5 centres are computed from the polygons.
	if (boxCenters == null || boxCenters.length != numbPol) {
	    centers = new GeoPoint[numbPol];
		
	    for (int i = 0; i < numbPol; i++) 
		centers[i] = getPolygon(i).calculateCenter();
	}
	return centers;
    }


    public void setCurrentBox(int val) { currentBox = val; }
    public int getCurrentBox() { return currentBox; }
    
    

} // class
