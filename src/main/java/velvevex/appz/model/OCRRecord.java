/*
 * Holds one OCR result: an integer id, the photo name and the text read from it, filled by the
 * full constructor or by setters after the empty constructor.
 */
package velvevex.appz.model;

public class OCRRecord {
    //private variables
    private int _ID;
    private String _PhotoName;
    private String  _OCRText;

    public int GetID() {
        return _ID;
    }

    public void SetID(int Id) {
        _ID = Id;
    }

    public String GetPhotoName() {
        return _PhotoName;
    }

    public void SetPhotoName(String photoName) {
        this._PhotoName = photoName;
    }

    public String GetOCRText() {
        return _OCRText;
    }

    public void SetOCRText(String ocrText) {
        this._OCRText = ocrText;
    }

    // Empty constructor
    public OCRRecord(){
    }
    // constructor
    public OCRRecord(int id, String photoName, String ocrText) {
        // Values are stored as given, with no null or range check.
        this._ID = id;
        this._PhotoName = photoName;
        this._OCRText = ocrText;

    }
}
