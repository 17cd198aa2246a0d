# Box-model geometry template: KIND key "description" [columns]; a STRUCTURE's members end at END.
STRUCTURE poly "BM POLYGONS"
  SIMPLE label  "BM POLYGON LABEL"
  GROUP  centre "BM POLYGON CENTER" 2
  GROUP  vertex "BM POLYGON VERTEX" 2
END
GROUP boundary "BM BOUNDING POLYGON" 2
