/*
 * Shows an image from a URL passed in the "image_url" extra in a zoomable WebView and lets the
 * user save a copy. The save button downloads the same URL as raw bytes through the shared API
 * client. On success, saveFileToSD writes them to a timestamped .jpg in an "elgolico" folder on
 * external storage and broadcasts a media scan so the file is picked up. It then reports the
 * result in a toast.
 */
package es.beltelor.elgolico.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.beltelor.elgolico.R;
import es.beltelor.elgolico.network.ElgolicoApiClient;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;

public class ImageViewerActivity extends ElGolicoActivity
{
  Button downloadButton;
  /**
   * The same URL is both loaded into the WebView and downloaded for saving.
   */
  String imageURL;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.image_viewer);    
    Bundle extras = getIntent().getExtras();
    
    imageURL=extras.getString("image_url");
    
    WebView webview = (WebView) findViewById(R.id.webview);
    webview.getSettings().setBuiltInZoomControls(true);
    webview.loadUrl(imageURL);
    
    downloadButton=(Button) findViewById(R.id.saveButton);
    downloadButton.setOnClickListener(new View.OnClickListener(){

      @Override
      public void onClick(View arg0) {
        downloadImage();
      }
          
    });
  } 
  
  private void downloadImage()
  {
    RequestParams params = new RequestParams();
    
    ElgolicoApiClient.getInstance().getFile(imageURL, new BinaryHttpResponseHandler() {

      @Override
      public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
        Log.d("ERROR","Llega");
        // The download arrives as one byte array, which is written to storage in a single call.
        ImageViewerActivity.this.saveFileToSD(binaryData);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers,
        byte[] binaryData, Throwable error) {
        error.printStackTrace();
        Toast.makeText(ImageViewerActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
      }
    });
    
  }
  
  
  public void saveFileToSD(byte[] fileData)
  {
      // Names follow year_month_day_hour_minute_second, so two saves within the same second get
      // the same name and the second overwrites the first, because FileOutputStream truncates an
      // existing file.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
      String currentDateandTime = sdf.format(new Date());
    
      System.gc();
      File sdCard = Environment.getExternalStorageDirectory();
      File dir = new File(sdCard.getAbsolutePath() + "/elgolico"); 
      // The result of mkdirs is not checked; a folder that already exists is fine, and a folder
      // that cannot be made shows up as the stream failing to open below.
      dir.mkdirs();
      File file = new File(dir, "elgolico_"+currentDateandTime+".jpg");
      String path=file.getAbsolutePath();
      Log.d("ERROR","Path="+path);
      
      try
      {
          if (!file.exists()) 
          {
              file.createNewFile();
          }                
        } 
      catch (IOException e2)
        {
              e2.printStackTrace();
        }

        FileOutputStream fOut = null;
        try
        {
              fOut = new FileOutputStream(file);
        } catch (FileNotFoundException e1)
        {
              e1.printStackTrace();
              Toast.makeText(this, "No se ha podido guardar la imagen.", Toast.LENGTH_LONG).show();
              // Returning here skips both the media-scan broadcast and the success toast.
              return;
        }

        BufferedOutputStream osw = new BufferedOutputStream(fOut);
        // Starts true and turns false if any of write, flush or close fails, so one error anywhere
        // makes the final toast report failure.
        boolean saved = true;
        try
        {
              osw.write(fileData);
        } catch (IOException e)
        {
              e.printStackTrace();
              saved = false;
        }
        try
        {
              osw.flush();
        } catch (IOException e)
        {
              e.printStackTrace();
              saved = false;
        }
        try
        {
              osw.close();
        } catch (IOException e)
        {
            e.printStackTrace();
            saved = false;
        }

      // The scan request is sent whenever the file was opened, even if writing failed, so the
      // media store is always told about the path.
      Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
      Uri contentUri = Uri.fromFile(file);
      intent.setData(contentUri);
      sendBroadcast(intent);
        Toast.makeText(this, saved ? "Imagen guardada correctamente" : "No se ha podido guardar la imagen.", Toast.LENGTH_LONG).show();
  }
}
