/*
 * Holds a part-file path and a final path, which the concat endpoint passes unchanged to
 * ConcatFiles.
 */
package inputs;

public class HadoopConcatInput 
{
	
	String PartFilePath;

	public String getPartFilePath() {
		return PartFilePath;
	}

	public void setPartFilePath(String partFilePath) {
		PartFilePath = partFilePath;
	}

	public String getFinalPath() {
		return FinalPath;
	}

	public void setFinalPath(String finalPath) {
		FinalPath = finalPath;
	}
	
	String FinalPath;

}
