/*
 * Shows live readings from a weather-station web page and refreshes them every 30 seconds, with a
 * navigation drawer that swaps fragments into the main layout. A Runnable reposts itself through a
 * Handler; each run calls carregaDados, which looks up the TextViews, checks connectivity, writes
 * the current time and starts a background task. That task downloads the page with Jsoup and reads
 * labels by id into the htmlContent fields. Its onPostExecute then copies those fields into the
 * TextViews on the UI thread. The htmlContent fields are the only hand-off between the two
 * threads. stopRepeatingTask, called on destroy and on back press, removes the pending callback.
 */
package br.brasanix.agromet.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import br.brasanix.agromet.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class MainActivity extends AppCompatActivity{
	DrawerLayout mDrawerLayout;
	ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * mDrawerTitle is the title shown while the drawer is open. mTitle is the title shown while it
	 * is closed, and the setTitle override changes only mTitle.
	 */
	CharSequence mDrawerTitle;
	CharSequence mTitle;
	String[] mMenuOptions;

	/**
	 * Page fetched on every refresh; the label ids read in doInBackground must exist in it.
	 */
	String htmlPageUrl = "http://weather-station.example/online/Current_Monitor.htm";
	/**
	 * Written by doInBackground on a worker thread and read by onPostExecute on the UI thread. If
	 * the download throws IOException, the fields not yet reached keep their previous values,
	 * which are null before the first successful fetch.
	 */
	String htmlContentTemperatura;
	String htmlContentUmidade;
	String htmlContentOrvalho;
	String htmlContentSensacao;
	String htmlContentPressao;
	String htmlContentVelVento;
	String htmlContentPorSol;
	String htmlContentNascerSol;

	String htmlContentMinTemperatura;
	String htmlContentMaxTemperatura;
	String htmlContentMinUmidade;
	String htmlContentMaxUmidade;
	String htmlContentMinOrvalho;
	String htmlContentMaxOrvalho;
	String htmlContentMaxVento;

	String htmlContentChuvaDiaria;
	String htmlContentChuvaMensal;
	String htmlContentChuvaAnual;

	String htmlContentEvapoDiaria;
	String htmlContentEvapoMensal;
	String htmlContentEvapoAnual;

	/**
	 * Looked up again by findViewById on every carregaDados call.
	 */
	TextView parsedHtmlHoraAtual;
	TextView parsedHtmlTemperatura;
	TextView parsedHtmlUmidade;
	TextView parsedHtmlOrvalho;
	TextView parsedHtmlSensacao;
	TextView parsedHtmlPressao;
	TextView parsedHtmlVelVento;
	TextView parsedHtmlPorSol;
	TextView parsedHtmlNascerSol;

	TextView parsedHtmlMinTemperatura;
	TextView parsedHtmlMaxTemperatura;
	TextView parsedHtmlMinUmidade;
	TextView parsedHtmlMaxUmidade;
	TextView parsedHtmlMinOrvalho;
	TextView parsedHtmlMaxOrvalho;
	TextView parsedHtmlMaxVento;

	TextView parsedHtmlChuvaDiaria;
	TextView parsedHtmlChuvaMensal;
	TextView parsedHtmlChuvaAnual;

	TextView parsedHtmlEvapoDiaria;
	TextView parsedHtmlEvapoMensal;
	TextView parsedHtmlEvapoAnual;

	/**
	 * Holds the most recently downloaded page and is replaced on each fetch.
	 */
	Document htmlDocument;


	//Criando variáveis para utilização no Handler nos 30 segundos
	private Handler mHandler;
    
	//Método que representa uma interface do tipo Runnable, onde serão definidas instruções para serem reproduzidas a cada interação
	Runnable mStatusChecker = new Runnable() {
		@Override 
		public void run() {
			// The finally block ensures the next run is scheduled even if carregaDados throws.
			try {
				carregaDados();
			} finally {
				// Each run creates a new Handler on the current thread's looper and keeps it in
				// mHandler. This way stopRepeatingTask removes the callback from the Handler
				// holding the latest pending post.
				mHandler = new Handler();
				// 30000 ms, so a new run starts 30 seconds after the previous one finishes.
				int mInterval = 30000;
				//Método post delayed permite que a aplicação execute a tarefa em um determinado intervalo de tempo
				mHandler.postDelayed(mStatusChecker, mInterval); 
			}
		}
	};

	// Method is called by the system the first time an activity is created
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		
		// Both titles start as the activity's own title.
		mTitle = mDrawerTitle = getTitle();

		mMenuOptions = getResources().getStringArray(R.array.menu_array);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		mDrawerList = (ListView) findViewById(R.id.listview);

		// A header is added to the list below, so these five items sit at list positions 1 to 5,
		// the positions selectItem maps to fragments; position 0 is the header.
		ObjectDrawerItem[] drawerItem = new ObjectDrawerItem[5];

		drawerItem[0] = new ObjectDrawerItem(R.drawable.ic_menu1, "Dados");
		drawerItem[1] = new ObjectDrawerItem(R.drawable.ic_menu2, "Gráficos");
		drawerItem[2] = new ObjectDrawerItem(R.drawable.ic_menu3, "Resumos mensais");
		drawerItem[3] = new ObjectDrawerItem(R.drawable.ic_menu4, "Horas de frio");
		drawerItem[4] = new ObjectDrawerItem(R.drawable.ic_menu5, "Sobre o Agromet");

		DrawerItemCustomAdapter adapter = new DrawerItemCustomAdapter(this,
				R.layout.listview_item_row, drawerItem);
 
		ViewGroup header = (ViewGroup)getLayoutInflater().inflate(R.layout.menu_header, mDrawerList, false);
		// Passing false for isSelectable makes the header not clickable. On older platform
		// versions this call must come before setAdapter.
		mDrawerList.addHeaderView(header, false, false);

		mDrawerList.setAdapter(adapter);

		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// Links drawer open and close events to the action bar title and the home icon.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.string.drawer_open, R.string.drawer_close) {

			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view); 
				// The title is reformatted here because the setTitle override only stores mTitle
				// and never touches the action bar.
				SpannableString sTitleBarClosed = formataTituloBarra(mTitle.toString());
				if(getSupportActionBar() != null){
					getSupportActionBar().setTitle(sTitleBarClosed);
				}
				// Makes the options menu be rebuilt for the new drawer state.
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				SpannableString sTitleBarOpen = formataTituloBarra(mDrawerTitle.toString());
				if(getSupportActionBar() != null){
					getSupportActionBar().setTitle(sTitleBarOpen);
				}
				invalidateOptionsMenu();
			}
		};

		SpannableString sTitle = formataTituloBarra(mTitle.toString());

		if(getSupportActionBar() != null){
			getSupportActionBar().setTitle(sTitle);
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#006f35"))); 
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
		}
		// Registers the toggle so the onDrawerOpened and onDrawerClosed callbacks above actually
		// fire.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		
		//Executa script inicial
		startRepeatingTask();
		// startRepeatingTask on the line above already ran one load, so at launch carregaDados is
		// called twice and two downloads start.
		carregaDados();
	}

	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectItem(position);
		}
	}

	/**
	 * position is the ListView position, counting the header. For example, tapping the second
	 * drawer entry gives position 2, which loads FragmentGrafico into relativeLayout and takes its
	 * title from mMenuOptions[2].
	 */
	private void selectItem(int position) {
		Fragment fragment;
		switch (position) {
		case 0: fragment = new Fragment(); break;
		case 1: fragment = new FragmentConsulta(); break;
		case 2: fragment = new FragmentGrafico(); break;
		case 3: fragment = new FragmentResumos(); break;
		case 4: fragment = new FragmentHoras(); break;
		case 5: fragment = new FragmentSobre(); break;    			
		default: fragment = new Fragment(); break;
		}
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.relativeLayout, fragment).commit();

		// This only stores the title. Closing the drawers on the next line triggers
		// onDrawerClosed, which is what shows it.
		setTitle(mMenuOptions[position]);
		mDrawerLayout.closeDrawers();
	}

	/**
	 * Applies a RelativeSizeSpan of 0.7 over the whole text, so the title is drawn at 70% of the
	 * normal action bar text size.
	 */
	private SpannableString formataTituloBarra(String titulo){
		SpannableString strTitle= new SpannableString(titulo);	strTitle.setSpan(new RelativeSizeSpan(0.7f), 0, strTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return strTitle ;
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)   
	{	
		// The toggle handles home/drawer icon taps first; any other item falls through to the
		// default handling.
		return (mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item));
	}

	void startRepeatingTask() {
		// Calls run directly on the current thread. This loads data immediately and schedules the
		// next run 30 seconds later.
		mStatusChecker.run();
	}
	
	void stopRepeatingTask() {
		// Depends on mHandler having been set by an earlier run, which happens in onCreate through
		// startRepeatingTask.
		mHandler.removeCallbacks(mStatusChecker);
	}	

	/**
	 * With no connection nothing on screen changes, not even the time label, and the next
	 * scheduled run tries again.
	 */
	public void carregaDados(){
		parsedHtmlHoraAtual = (TextView) findViewById(R.id.labelHoraAtual);

		parsedHtmlTemperatura = (TextView) findViewById(R.id.tbRealV1);
		parsedHtmlUmidade = (TextView) findViewById(R.id.tbRealV2);
		parsedHtmlSensacao = (TextView) findViewById(R.id.tbRealV3);
		parsedHtmlOrvalho = (TextView) findViewById(R.id.tbRealV4);
		parsedHtmlPressao = (TextView) findViewById(R.id.tbRealV5);
		parsedHtmlVelVento = (TextView) findViewById(R.id.tbRealV6);
		parsedHtmlNascerSol = (TextView) findViewById(R.id.tbRealV7);
		parsedHtmlPorSol = (TextView) findViewById(R.id.tbRealV8);

		parsedHtmlMinTemperatura = (TextView) findViewById(R.id.tbOcorrenciaV1);
		parsedHtmlMaxTemperatura = (TextView) findViewById(R.id.tbOcorrenciaV2);
		parsedHtmlMinUmidade = (TextView) findViewById(R.id.tbOcorrenciaV3);
		parsedHtmlMaxUmidade = (TextView) findViewById(R.id.tbOcorrenciaV4);
		parsedHtmlMinOrvalho = (TextView) findViewById(R.id.tbOcorrenciaV5);
		parsedHtmlMaxOrvalho = (TextView) findViewById(R.id.tbOcorrenciaV6);
		parsedHtmlMaxVento = (TextView) findViewById(R.id.tbOcorrenciaV7);

		parsedHtmlChuvaDiaria = (TextView) findViewById(R.id.tbAcumuladoV1);
		parsedHtmlChuvaMensal = (TextView) findViewById(R.id.tbAcumuladoV2);
		parsedHtmlChuvaAnual = (TextView) findViewById(R.id.tbAcumuladoV3);

		parsedHtmlEvapoDiaria = (TextView) findViewById(R.id.tbAcumuladoV4);
		parsedHtmlEvapoMensal = (TextView) findViewById(R.id.tbAcumuladoV5);
		parsedHtmlEvapoAnual = (TextView) findViewById(R.id.tbAcumuladoV6);

		if (verificaConexao() == true) {

			//Gerando Hora Atual
			SimpleDateFormat simpleDF = new SimpleDateFormat("HH:mm");

			// The Calendar round trip gives back the same instant. Formatting with HH:mm yields
			// 24-hour time, for example 14:05.
			Date vDataAtualA = new Date();
			Calendar vCal = Calendar.getInstance();
			vCal.setTime(vDataAtualA);
			Date vDataAtualB = vCal.getTime();

			String vHoraAtual = simpleDF.format(vDataAtualB);

	        parsedHtmlHoraAtual.setText(vHoraAtual);

			try{
				// A new task is created on each call because an AsyncTask instance can execute
				// only once.
				JsoupAsyncTask jsoupAsyncTask = new JsoupAsyncTask();
				jsoupAsyncTask.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Splits the work in two: doInBackground does the network download and parsing off the UI
	 * thread, and onPostExecute updates the views on it.
	 */
	private class JsoupAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// A blocking HTTP GET, which is why this runs in doInBackground. An IOException
				// skips every assignment after the failing point.
				htmlDocument = Jsoup.connect(htmlPageUrl).get();

				//Dados dos valores Reais
				htmlContentTemperatura = htmlDocument
						.select("label[id=lblRealV1]").text();
				htmlContentUmidade = htmlDocument
						.select("label[id=lblRealV2]").text();
				htmlContentSensacao = htmlDocument
						.select("label[id=lblRealV3]").text();
				htmlContentOrvalho = htmlDocument
						.select("label[id=lblRealV4]").text();
				htmlContentPressao = htmlDocument
						.select("label[id=lblRealV5]").text();
				htmlContentVelVento = htmlDocument
						.select("label[id=lblRealV6]").text();
				htmlContentNascerSol = htmlDocument
						.select("label[id=lblRealV7]").text();				
				htmlContentPorSol = htmlDocument
						.select("label[id=lblRealV8]").text();				

				//Dados das ocorrências no dia
				htmlContentMinTemperatura = htmlDocument
						.select("label[id=lblOcorrenciaV1]").text() + " - " +  htmlDocument
						.select("label[id=lblOcorrenciaH1]").text();
				// Each daily-occurrence value joins the V label and its matching H label as "V -
				// H". When a label is missing, Jsoup's text() returns an empty string, so both
				// missing gives just " - ".
				htmlContentMaxTemperatura = htmlDocument
						.select("label[id=lblOcorrenciaV2]").text() + " - " +  htmlDocument
						.select("label[id=lblOcorrenciaH2]").text();
				htmlContentMinUmidade = htmlDocument
						.select("label[id=lblOcorrenciaV3]").text() + " - " +  htmlDocument
						.select("label[id=lblOcorrenciaH3]").text();
				htmlContentMaxUmidade = htmlDocument
						.select("label[id=lblOcorrenciaV4]").text() + " - " +  htmlDocument
						.select("label[id=lblOcorrenciaH4]").text();
				htmlContentMinOrvalho = htmlDocument
						.select("label[id=lblOcorrenciaV5]").text() + " - " +  htmlDocument
						.select("label[id=lblOcorrenciaH5]").text();
				htmlContentMaxOrvalho = htmlDocument
						.select("label[id=lblOcorrenciaV6]").text() + " - " +  htmlDocument
						.select("label[id=lblOcorrenciaH6]").text();
				htmlContentMaxVento = htmlDocument
						.select("label[id=lblOcorrenciaV7]").text() + " - " +  htmlDocument
						.select("label[id=lblOcorrenciaH7]").text();

				//Dados das chuvas acumuladas
				htmlContentChuvaDiaria = htmlDocument
						.select("label[id=lblAcumuladoV1]").text();
				htmlContentChuvaMensal = htmlDocument
						.select("label[id=lblAcumuladoV2]").text();					
				htmlContentChuvaAnual = htmlDocument
						.select("label[id=lblAcumuladoV3]").text();					

				//Dados das evaporações acumuladas
				htmlContentEvapoDiaria = htmlDocument
						.select("label[id=lblAcumuladoV4]").text();
				htmlContentEvapoMensal = htmlDocument
						.select("label[id=lblAcumuladoV5]").text();					
				htmlContentEvapoAnual = htmlDocument
						.select("label[id=lblAcumuladoV6]").text();																		
			} catch (IOException e) {
				e.printStackTrace();
			}

			// There is no result value; the data travels through the htmlContent fields.
			return null;
		}

		/**
		 * Runs on the UI thread after doInBackground, even when an IOException was caught there,
		 * so it shows whatever the fields hold at that point.
		 */
		@Override
		protected void onPostExecute(Void result) {
			//Dados dos valores Reais
			parsedHtmlTemperatura.setText(htmlContentTemperatura);
			parsedHtmlUmidade.setText(htmlContentUmidade);
			parsedHtmlSensacao.setText(htmlContentSensacao);
			parsedHtmlOrvalho.setText(htmlContentOrvalho);
			parsedHtmlPressao.setText(htmlContentPressao);
			parsedHtmlVelVento.setText(htmlContentVelVento);
			parsedHtmlNascerSol.setText(htmlContentNascerSol);
			parsedHtmlPorSol.setText(htmlContentPorSol);

			//Dados das ocorrências no dia
			parsedHtmlMinTemperatura.setText(htmlContentMinTemperatura);
			parsedHtmlMaxTemperatura.setText(htmlContentMaxTemperatura);
			parsedHtmlMinUmidade.setText(htmlContentMinUmidade);
			parsedHtmlMaxUmidade.setText(htmlContentMaxUmidade);
			parsedHtmlMinOrvalho.setText(htmlContentMinOrvalho);
			parsedHtmlMaxOrvalho.setText(htmlContentMaxOrvalho);
			parsedHtmlMaxVento.setText(htmlContentMaxVento);

			//Dados das chuvas acumuladas
			parsedHtmlChuvaDiaria.setText(htmlContentChuvaDiaria);
			parsedHtmlChuvaMensal.setText(htmlContentChuvaMensal);
			parsedHtmlChuvaAnual.setText(htmlContentChuvaAnual);

			//Dados das evaporações acumuladas
			parsedHtmlEvapoDiaria.setText(htmlContentEvapoDiaria);
			parsedHtmlEvapoMensal.setText(htmlContentEvapoMensal);
			parsedHtmlEvapoAnual.setText(htmlContentEvapoAnual);

		}
	}

	/**
	 * Returns true only when there is an active network that is both available and connected. A
	 * null active network short-circuits to false before the other checks.
	 */
	public boolean verificaConexao() {
		boolean conectado;
		ConnectivityManager conectivtyManager = (ConnectivityManager) 
				getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conectivtyManager.getActiveNetworkInfo() != null 
				&& conectivtyManager.getActiveNetworkInfo().isAvailable() 
				&& conectivtyManager.getActiveNetworkInfo().isConnected()) {
			conectado = true;
		} else {
			conectado = false;
		}
		return conectado;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);               
	}   

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the pending 30-second refresh so it does not run after the activity is gone.
		stopRepeatingTask();
	}

	@Override
	public void onBackPressed() {
		// Replaces the default back handling: it stops the refresh loop, then finishes the
		// activity.
		stopRepeatingTask();
		finish();		
	}	
}
