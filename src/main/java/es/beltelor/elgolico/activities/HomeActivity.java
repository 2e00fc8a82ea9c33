package es.beltelor.elgolico.activities;

/**
 * The home screen, opened by the splash, registration and logout, is the league chooser.
 */
public class HomeActivity extends ChooseLeagueActivity {
}
