// Classic theme: marks the page as scripted, for styles that need it.
document.documentElement.className += ' js';
