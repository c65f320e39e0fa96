package com.welrevio.desktop.viewmodel

import com.welrevio.core.api.ApiErrors
import com.welrevio.core.api.RecursoDiapositivaItem
import com.welrevio.core.model.Himno
import com.welrevio.core.model.LiturgiaItem
import com.welrevio.core.model.SpecialSlide
import com.welrevio.core.model.SpecialSlides
import com.welrevio.core.repository.HimnosRepository
import com.welrevio.core.search.HimnoSearchIndex
import com.welrevio.desktop.data.DesktopPreferences
import com.welrevio.desktop.display.DesktopDisplayManager
import com.welrevio.desktop.display.DisplayDevice
import com.welrevio.desktop.projection.ProjectionSlide
import com.welrevio.desktop.projection.ProjectionSourceMode
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.AccessDeniedException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * ViewModel central de la aplicación Desktop.
 *
 * Gestiona displays, ventanas de presentador y público,
 * y la lista de diapositivas activa de la sesión.
 */
class DesktopViewModel(
    val repository: HimnosRepository = HimnosRepository(),
    private val preferences: DesktopPreferences = DesktopPreferences.create()
) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the rest of the scope.
     * Dispatchers.Main means every state update from these coroutines runs on the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Ids come from incrementAndGet, so the first notice gets 2. The values only need to be
     * distinct.
     */
    private val noticeIdGen = AtomicLong(1)

    // Estado de la UI
    private val _currentTab = MutableStateFlow(DesktopNavTab.HIMNARIO)
    val currentTab: StateFlow<DesktopNavTab> = _currentTab.asStateFlow()

    private val _filterMode = MutableStateFlow(HimnoFilterMode.TODOS)
    val filterMode: StateFlow<HimnoFilterMode> = _filterMode.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _selectedHimno = MutableStateFlow<Himno?>(null)
    val selectedHimno: StateFlow<Himno?> = _selectedHimno.asStateFlow()

    private val _fontSize = MutableStateFlow(preferences.fontSize)
    val fontSize: StateFlow<Float> = _fontSize.asStateFlow()

    private val _isAlignCenter = MutableStateFlow(preferences.alignCenter)
    val isAlignCenter: StateFlow<Boolean> = _isAlignCenter.asStateFlow()

    // Modo oscuro por defecto si no hay preferencia guardada.
    private val _isDarkMode = MutableStateFlow(preferences.darkMode ?: true)
    val isDarkMode: StateFlow<Boolean> = _isDarkMode.asStateFlow()

    private val _aspectRatio16x9 = MutableStateFlow(preferences.aspectRatio16x9)
    val aspectRatio16x9: StateFlow<Boolean> = _aspectRatio16x9.asStateFlow()

    // Modo proyección in-shell
    private val _isFullscreen = MutableStateFlow(false)
    val isFullscreen: StateFlow<Boolean> = _isFullscreen.asStateFlow()

    private val _fullscreenPageIndex = MutableStateFlow(0)
    val fullscreenPageIndex: StateFlow<Int> = _fullscreenPageIndex.asStateFlow()

    // Generación de PPTX
    private val _generationState = MutableStateFlow<GenerationState>(GenerationState.Idle)
    val generationState: StateFlow<GenerationState> = _generationState.asStateFlow()

    private var generationJob: Job? = null

    // Aviso unificado para el usuario (deshacer / confirmar acciones)
    private val _userNotice = MutableStateFlow<UserNotice?>(null)
    val userNotice: StateFlow<UserNotice?> = _userNotice.asStateFlow()

    // Diálogo de atajos de teclado
    private val _showShortcutsDialog = MutableStateFlow(false)
    val showShortcutsDialog: StateFlow<Boolean> = _showShortcutsDialog.asStateFlow()

    // ── Estado de proyección ─────────────────────────────────────────────────

    /** Gestor de pantallas — detecta monitores disponibles. */
    val displayManager = DesktopDisplayManager()

    /** Lista de pantallas accesibles, se refresca al iniciar la proyección. */
    private val _availableDisplays = MutableStateFlow<List<DisplayDevice>>(emptyList())
    val availableDisplays: StateFlow<List<DisplayDevice>> = _availableDisplays.asStateFlow()

    /** Pantalla seleccionada como destino para el público. */
    private val _selectedDisplay = MutableStateFlow<DisplayDevice?>(null)
    val selectedDisplay: StateFlow<DisplayDevice?> = _selectedDisplay.asStateFlow()

    /** Indica si estamos en modo presentador activo (proyectando algo). */
    private val _isPresenterModeActive = MutableStateFlow(false)
    val isPresenterModeActive: StateFlow<Boolean> = _isPresenterModeActive.asStateFlow()

    /** Indica si la ventana del público está abierta. */
    private val _isExternalWindowActive = MutableStateFlow(false)
    val isExternalWindowActive: StateFlow<Boolean> = _isExternalWindowActive.asStateFlow()

    /** Modo blackout — pantalla del público completamente negra. */
    private val _isBlackout = MutableStateFlow(false)
    val isBlackout: StateFlow<Boolean> = _isBlackout.asStateFlow()

    /** Lista de slides activa durante la proyección. */
    private val _projectionSlides = MutableStateFlow<List<ProjectionSlide>>(emptyList())
    val projectionSlides: StateFlow<List<ProjectionSlide>> = _projectionSlides.asStateFlow()

    /** Índice del slide activo en la lista de [projectionSlides]. */
    private val _currentSlideIndex = MutableStateFlow(0)
    val currentSlideIndex: StateFlow<Int> = _currentSlideIndex.asStateFlow()

    /** Modo fuente de la sesión de proyección actual. */
    private val _projectionSourceMode = MutableStateFlow(ProjectionSourceMode.HIMNO_INDIVIDUAL)
    val projectionSourceMode: StateFlow<ProjectionSourceMode> = _projectionSourceMode.asStateFlow()

    // Estados derivados del repositorio
    val totalHimnosCount: StateFlow<Int> = repository.himnos
        .map { it.size }
        .stateIn(scope, SharingStarted.Eagerly, 0)

    val favoritosCount: StateFlow<Int> = repository.favoritosIds
        .map { it.size }
        .stateIn(scope, SharingStarted.Eagerly, 0)

    /**
     * The search index is rebuilt on every catalog emission, not on every keystroke.
     */
    private val searchIndexFlow: Flow<HimnoSearchIndex> = repository.himnos
        .map { list -> HimnoSearchIndex.build(list) }

    /**
     * Results are recomputed whenever the index, the query, the filter or the favourites change.
     * Eager sharing starts this at construction, with an empty list until the first catalog
     * emission.
     */
    val filteredHimnos: StateFlow<List<HimnoDisplayItem>> = combine(
        searchIndexFlow, _searchQuery, _filterMode, repository.favoritosIds
    ) { index, query, mode, favoritos ->
        val ranked = index.search(query, mode, favoritos)
        // The query is normalised once per emission rather than once per entry.
        val qLower = query.trim().lowercase()
        ranked.map { entry ->
            HimnoDisplayItem(
                entry.item,
                isFavorito = favoritos.contains(entry.item.id),
                coincidencia = coincidenciaParaEntrada(entry, qLower)
            )
        }
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    // Espejo del repositorio
    val listaCulto: StateFlow<List<LiturgiaItem>> = repository.listaCulto
    /**
     * These are the repository's own flows exposed unchanged, not copies with separate state.
     */
    val isLoadingHimnos: StateFlow<Boolean> = repository.isLoading
    val loadError: StateFlow<String?> = repository.error
    val isReady: StateFlow<Boolean> = repository.isReady
    val lastUpdatedMillis: StateFlow<Long> = repository.lastUpdatedMillis

    /**
     * Properties initialise in declaration order, so this block runs before the portada and
     * recursos properties below exist. Anything it touches must be declared above it.
     */
    init {
        // Auto-seleccionar el último himno guardado (o el primero) si no hay uno seleccionado
        scope.launch {
            // This collector stays alive for the whole scope and runs on every catalog emission.
            // It only fills an empty selection, so a later refresh never overrides what the user
            // picked.
            repository.himnos.collect { list ->
                if (_selectedHimno.value == null && list.isNotEmpty()) {
                    val lastId = preferences.lastHimnoId
                    // The saved id is used only if that himno is still in the current list.
                    // Otherwise the first himno is selected.
                    val lastHimno = lastId?.let { id -> list.find { it.id == id } }
                    _selectedHimno.value = lastHimno ?: list.first()
                }
            }
        }
        // Detección inicial de pantallas
        refreshDisplays()
    }

    // ── Portadas ──────────────────────────────────────────────────────────────

    private val _selectedPortada = MutableStateFlow<String?>(preferences.selectedPortadaId)
    val selectedPortada: StateFlow<String?> = _selectedPortada.asStateFlow()

    private val _selectedPortadaThumbnail =
        MutableStateFlow<String?>(preferences.selectedPortadaThumbnail)
    val selectedPortadaThumbnail: StateFlow<String?> = _selectedPortadaThumbnail.asStateFlow()

    // ── Fondos por sección ─────────────────────────────────────────────────────

    /** Recursos disponibles indexados por sección (código o categoría). */
    private val _recursosDiapositivas =
        MutableStateFlow<Map<String, List<RecursoDiapositivaItem>>>(emptyMap())
    val recursosDiapositivas: StateFlow<Map<String, List<RecursoDiapositivaItem>>> =
        _recursosDiapositivas.asStateFlow()

    private val _recursosLoadingKeys = MutableStateFlow<Set<String>>(emptySet())
    val recursosLoadingKeys: StateFlow<Set<String>> = _recursosLoadingKeys.asStateFlow()

    /** Motivo de carga fallida por sección. */
    private val _recursosErrors = MutableStateFlow<Map<String, String>>(emptyMap())
    val recursosErrors: StateFlow<Map<String, String>> = _recursosErrors.asStateFlow()

    /** Trabajos de carga en vuelo por sección (se cancelan al relanzar la misma sección). */
    private val recursosJobs = mutableMapOf<String, Job>()

    // ── Acciones: navegación ──────────────────────────────────────────────────

    fun selectTab(tab: DesktopNavTab) {
        _currentTab.value = tab
    }

    fun setFilterMode(mode: HimnoFilterMode) {
        _filterMode.value = mode
    }

    fun onSearchQueryChanged(query: String) {
        _searchQuery.value = query
    }

    fun selectHimno(himno: Himno) {
        _selectedHimno.value = himno
        // Changing himno restarts the in-shell view at its first page. The id is persisted so the
        // next launch can preselect it.
        _fullscreenPageIndex.value = 0
        preferences.lastHimnoId = himno.id
    }

    fun selectHimnoById(id: Int) {
        repository.himnos.value.find { it.id == id }?.let { selectHimno(it) }
    }

    fun toggleDarkMode() {
        val new = !_isDarkMode.value
        _isDarkMode.value = new
        preferences.darkMode = new
    }

    fun zoomIn() {
        val current = _fontSize.value
        // The limit is checked before the step is added, so the value can go one step past it.
        // Starting from the default 19, zooming in ends at 41 and zooming out ends at 13.
        if (current < 40f) {
            val new = current + 2f
            _fontSize.value = new
            preferences.fontSize = new
        }
    }

    fun zoomOut() {
        val current = _fontSize.value
        if (current > 14f) {
            val new = current - 2f
            _fontSize.value = new
            preferences.fontSize = new
        }
    }

    fun resetZoom() {
        // The reset is persisted, so the default size also survives a restart.
        _fontSize.value = 19f
        preferences.fontSize = 19f
    }

    fun toggleTextAlignment() {
        val new = !_isAlignCenter.value
        _isAlignCenter.value = new
        preferences.alignCenter = new
    }

    fun setAspectRatio16x9(is16x9: Boolean) {
        // Returning early skips the preferences write when the ratio is unchanged.
        if (_aspectRatio16x9.value == is16x9) return
        _aspectRatio16x9.value = is16x9
        preferences.aspectRatio16x9 = is16x9
    }

    // ── Acciones: Proyección ──────────────────────────────────────────────────

    /** Actualiza la lista de pantallas disponibles y el display por defecto. */
    fun refreshDisplays() {
        val displays = displayManager.availableDisplays
        _availableDisplays.value = displays
        // A secondary display is preferred, otherwise the first one. Projection starts call this
        // method, so any manual choice made with selectDisplay is overwritten then.
        _selectedDisplay.value = displayManager.getSecondaryDisplay() ?: displays.firstOrNull()
    }

    /** Cambia manualmente la pantalla destino para la ventana del público. */
    fun selectDisplay(device: DisplayDevice) {
        _selectedDisplay.value = device
    }

    /**
     * Activa el modo proyección con el himno indicado (o el seleccionado si no se pasa).
     * Carga [ProjectionSlide]s en [projectionSlides] y activa el modo presentador.
     *
     * @param himno Himno a proyectar; si es null usa [selectedHimno].
     */
    fun startHimnoProjection(himno: Himno? = _selectedHimno.value) {
        // The default argument is evaluated at call time. Passing null explicitly also falls back
        // to the selection, and with no selection the call does nothing.
        val target = himno ?: _selectedHimno.value ?: return
        val slides = ProjectionSlide.fromHimno(target)
        _projectionSlides.value = slides
        _currentSlideIndex.value = 0
        // fullscreenPageIndex is kept equal to currentSlideIndex by every navigation method, so
        // the in-shell view and the presenter view show the same slide.
        _fullscreenPageIndex.value = 0
        _isBlackout.value = false
        _projectionSourceMode.value = ProjectionSourceMode.HIMNO_INDIVIDUAL
        _isPresenterModeActive.value = true
        refreshDisplays()
        // Exactly one output is opened: the audience window when a second monitor exists,
        // otherwise the in-shell fullscreen.
        if (displayManager.hasSecondaryDisplay()) {
            _isExternalWindowActive.value = true
        } else {
            _isFullscreen.value = true
        }
    }

    /**
     * Proyecta el culto completo empezando por [startIndex].
     * @param startIndex Punto de inicio de la lista del culto (default: 0).
     */
    fun startCultoProjection(startIndex: Int = 0) {
        val culto = listaCulto.value
        if (culto.isEmpty()) {
            showNotice("Agrega al menos un himno o diapositiva al orden del culto para proyectar.")
            return
        }
        val slides = ProjectionSlide.fromCulto(culto)
        _projectionSlides.value = slides
        // The upper bound is clamped to at least 0 because coerceIn(0, -1) throws when the culto
        // produces no slides. For example, with 12 slides a startIndex of 20 becomes 11, and with
        // 0 slides it becomes 0.
        _currentSlideIndex.value = startIndex.coerceIn(0, (slides.size - 1).coerceAtLeast(0))
        _fullscreenPageIndex.value = _currentSlideIndex.value
        _isBlackout.value = false
        _projectionSourceMode.value = ProjectionSourceMode.CULTO_COMPLETO
        _isPresenterModeActive.value = true
        refreshDisplays()
        if (displayManager.hasSecondaryDisplay()) {
            _isExternalWindowActive.value = true
        } else {
            _isFullscreen.value = true
        }
    }

    /**
     * Cierra la sesión de proyección.
     */
    fun stopProjection() {
        // Slides, index and source mode are left as they were, so a later start replaces them
        // entirely.
        _isPresenterModeActive.value = false
        _isExternalWindowActive.value = false
        _isFullscreen.value = false
        _isBlackout.value = false
    }

    // Métodos de pantalla completa; delegan en los métodos de proyección.
    fun toggleFullscreen() {
        // This starts a projection only when neither presenter mode nor fullscreen is active. Any
        // other state stops everything, including the audience window.
        if (!_isPresenterModeActive.value && !_isFullscreen.value) {
            startHimnoProjection()
        } else {
            stopProjection()
        }
    }

    fun exitFullscreen() = stopProjection()

    fun nextFullscreenPage() = nextSlide()

    fun prevFullscreenPage() = prevSlide()

    fun setFullscreenPage(page: Int) = setSlideIndex(page)

    /** Avanza al siguiente slide. */
    fun nextSlide() {
        val total = _projectionSlides.value.size
        // Navigation stops at the last slide and does not wrap. With an empty list nothing
        // changes.
        if (total > 0 && _currentSlideIndex.value < total - 1) {
            val newIdx = _currentSlideIndex.value + 1
            _currentSlideIndex.value = newIdx
            _fullscreenPageIndex.value = newIdx
        }
    }

    /** Retrocede al slide anterior. */
    fun prevSlide() {
        if (_currentSlideIndex.value > 0) {
            val newIdx = _currentSlideIndex.value - 1
            _currentSlideIndex.value = newIdx
            _fullscreenPageIndex.value = newIdx
        }
    }

    /** Navega directamente a un índice de slide. */
    fun setSlideIndex(index: Int) {
        val total = _projectionSlides.value.size
        // An index outside 0 until size is ignored without feedback, and so is any index when the
        // list is empty.
        if (index in 0 until total) {
            _currentSlideIndex.value = index
            _fullscreenPageIndex.value = index
        }
    }

    /** Activa/desactiva el modo blackout (pantalla del público totalmente negra). */
    fun toggleBlackout() {
        _isBlackout.value = !_isBlackout.value
    }

    /** Abre o cierra la ventana del público independientemente. */
    fun toggleExternalWindow() {
        _isExternalWindowActive.value = !_isExternalWindowActive.value
    }

    // ── Acciones: Favoritos ───────────────────────────────────────────────────

    fun toggleFavorito(himnoId: Int) {
        repository.toggleFavorito(himnoId)
    }

    fun toggleFavoritoCurrentHimno() {
        val current = _selectedHimno.value ?: return
        repository.toggleFavorito(current.id)
    }

    // ── Acciones: Lista de Culto ──────────────────────────────────────────────

    fun agregarHimnoAListaCulto(himno: Himno) {
        // The instance id identifies this particular entry, so undo removes only it even if the
        // same himno was added more than once.
        val instanceId = repository.agregarAListaCulto(himno)
        showNotice(
            message = "«${himno.nombre}» añadido al orden del culto.",
            actionLabel = "Deshacer",
            onAction = { repository.removerDeListaCulto(instanceId) }
        )
    }

    fun agregarCurrentHimnoAListaCulto() {
        val current = _selectedHimno.value ?: return
        agregarHimnoAListaCulto(current)
    }

    fun agregarEspecialAListaCulto(specialSlide: SpecialSlide) {
        val instanceId = repository.agregarEspecialAListaCulto(specialSlide)
        showNotice(
            message = "Diapositiva «${specialSlide.title}» añadida al culto.",
            actionLabel = "Deshacer",
            onAction = { repository.removerDeListaCulto(instanceId) }
        )
    }

    /** Carga la plantilla dominical estándar reemplazando el orden actual (con deshacer). */
    fun cargarPlantillaDominical() {
        // limpiarListaCulto returns the previous order, and that list is what the undo action
        // restores. The undo first clears the template items and then restores previo only if it
        // was non-empty.
        val previo = repository.limpiarListaCulto()
        val orden = listOf(
            SpecialSlides.ORACION,
            SpecialSlides.LECTURA_BIBLICA,
            SpecialSlides.ESTUDIO_BIBLICO,
            SpecialSlides.SANTA_CENA,
            SpecialSlides.OFRENDA
        )
        orden.forEach { repository.agregarEspecialAListaCulto(it) }
        showNotice(
            message = "Se cargó la plantilla dominical estándar (5 momentos de liturgia).",
            actionLabel = "Deshacer",
            onAction = {
                repository.limpiarListaCulto()
                if (previo.isNotEmpty()) repository.restaurarListaCulto(previo)
            }
        )
    }

    fun removerItemDeCulto(instanceId: Long) {
        // The item is looked up before removal so its title is still available for the notice. The
        // notice appears only if both the lookup and the removal succeeded.
        val item = listaCulto.value.find { it.instanceId == instanceId }
        val removed = repository.removerDeListaCulto(instanceId)
        if (removed != null && item != null) {
            showNotice(
                message = "Se quitó «${item.title}» del culto.",
                actionLabel = "Deshacer",
                onAction = { repository.restaurarEnListaCulto(removed) }
            )
        }
    }

    fun moverItemCulto(instanceId: Long, offset: Int) {
        repository.moverItemListaCulto(instanceId, offset)
    }

    fun actualizarEncargado(instanceId: Long, encargado: String?) {
        repository.actualizarEncargado(instanceId, encargado)
    }

    // ── Acciones: Fondos por sección ─────────────────────────────────────────

    /** Recursos de fondo para la sección [codigo]; usa caché si ya están cargados. */
    fun fetchRecursosDiapositivas(codigo: String, categoria: String? = null) {
        // A blank codigo falls back to the categoria, then to "default", for the cache key. The
        // repository receives the blank codigo as null.
        val key = codigo.ifBlank { categoria ?: "default" }
        repository.recursosEnCache(codigo.ifBlank { null }, categoria).let { enCache ->
            if (enCache.isNotEmpty()) {
                // Cached resources are published immediately. The network refresh below still runs
                // and may replace them.
                _recursosDiapositivas.value = _recursosDiapositivas.value + (key to enCache)
            }
        }

        // The previous error for this key is cleared and the key is marked loading before the job
        // starts, so the UI never shows both states from different attempts.
        _recursosErrors.value = _recursosErrors.value - key
        _recursosLoadingKeys.value = _recursosLoadingKeys.value + key
        // At most one load job runs per key. A new request for the same section cancels the one
        // already in flight before registering itself.
        recursosJobs.remove(key)?.cancel()
        recursosJobs[key] = scope.launch {
            val result = repository.refrescarRecursosDiapositivas(
                codigo = codigo.ifBlank { null },
                categoria = categoria
            )
            result.onSuccess { recursos ->
                when {
                    recursos.isNotEmpty() ->
                        _recursosDiapositivas.value = _recursosDiapositivas.value + (key to recursos)
                    _recursosDiapositivas.value[key].isNullOrEmpty() ->
                        // Respuesta válida pero vacía y sin caché: distinguir de "cargando".
                        _recursosErrors.value =
                            _recursosErrors.value + (key to "El servidor no devolvió fondos para esta sección.")
                }
            }.onFailure { error ->
                // Si ya hay recursos en caché, se muestran en silencio y el refresco falla sin molestar.
                if (_recursosDiapositivas.value[key].isNullOrEmpty()) {
                    _recursosErrors.value =
                        _recursosErrors.value + (key to ApiErrors.friendlyMessage(error))
                }
            }
            // The key leaves the loading set after both success and failure.
            _recursosLoadingKeys.value = _recursosLoadingKeys.value - key
            recursosJobs.remove(key)
        }
    }

    // ── Acciones: Portadas ────────────────────────────────────────────────────

    fun seleccionarPortada(portadaId: String?, thumbnailUrl: String? = null) {
        // Null, empty or whitespace-only values are stored as null, both in state and in
        // preferences.
        val cleanId = portadaId?.trim()?.takeIf { it.isNotBlank() }
        val cleanThumb = thumbnailUrl?.trim()?.takeIf { it.isNotBlank() }
        _selectedPortada.value = cleanId
        _selectedPortadaThumbnail.value = cleanThumb
        preferences.selectedPortadaId = cleanId
        preferences.selectedPortadaThumbnail = cleanThumb
    }

    fun seleccionarFondoEspecial(instanceId: Long, fondoId: String?) {
        repository.seleccionarFondoEspecial(instanceId, fondoId)
    }

    suspend fun descargarThumbnail(url: String): ByteArray? =
        repository.descargarRecursosBytes(url).getOrNull()

    fun limpiarListaCulto() {
        val previo = repository.limpiarListaCulto()
        if (previo.isNotEmpty()) {
            showNotice(
                message = "Se vació el orden del culto (${previo.size} partes).",
                actionLabel = "Deshacer",
                onAction = { repository.restaurarListaCulto(previo) }
            )
        }
    }

    // ── Acciones: Aviso unificado ─────────────────────────────────────────────

    fun showNotice(message: String, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
        // Each notice gets a fresh id, so repeating the same message still produces a new value. A
        // new notice replaces the current one along with its undo action.
        _userNotice.value = UserNotice(noticeIdGen.incrementAndGet(), message, actionLabel, onAction)
    }

    fun dismissNotice() {
        _userNotice.value = null
    }

    // ── Acciones: Atajos ──────────────────────────────────────────────────────

    fun openShortcutsDialog() {
        _showShortcutsDialog.value = true
    }

    fun closeShortcutsDialog() {
        _showShortcutsDialog.value = false
    }

    fun refreshCatalog() {
        scope.launch {
            val changed = repository.refreshHimnosFromServer()
            if (changed) showNotice("Catálogo de himnos sincronizado con éxito.")
        }
    }

    // ── Acciones: Generación de presentación ──────────────────────────────────

    fun dismissGenerationState() {
        _generationState.value = GenerationState.Idle
    }

    /** Cancela la generación en curso. */
    fun cancelGeneration() {
        // The notice is shown even when no generation was running.
        generationJob?.cancel()
        generationJob = null
        _generationState.value = GenerationState.Idle
        showNotice("Generación de presentación cancelada.")
    }

    /**
     * Dispara la generación remota del PPTX y guarda el archivo en [targetFile].
     */
    fun generarPresentacionPptx(targetFile: File, usuario: String = "Invitado") {
        val items = listaCulto.value
        if (items.isEmpty()) {
            _generationState.value = GenerationState.Error(
                "Agrega al menos un himno o diapositiva al orden del culto."
            )
            return
        }
        // The directory is remembered before generating, so it is kept even if the generation
        // fails.
        preferences.lastSaveDirectory = targetFile.parentFile

        _generationState.value =
            GenerationState.Generating("Conectando con el servidor y componiendo diapositivas...")
        // Cancelling the previous job leaves a single generation writing generationState.
        generationJob?.cancel()
        generationJob = scope.launch {
            // The aspect ratio and portada are read when the coroutine runs, not when the method
            // was called.
            val result = repository.generarPptx(
                items, targetFile, if (_aspectRatio16x9.value) "16:9" else "4:3", usuario, _selectedPortada.value
            )
            // Reintento en la carpeta de datos si la carpeta elegida fue bloqueada (antivirus).
            val finalResult = if (result.isFailure && isBlockedWriteError(result.exceptionOrNull())) {
                // The rescue copy keeps the chosen file name inside the "presentaciones" folder of
                // the repository storage. Only FileNotFoundException and AccessDeniedException
                // trigger it. Any other failure is reported unchanged.
                val rescueFile = File(
                    File(repository.storageDirectory, "presentaciones"),
                    targetFile.name
                )
                repository.generarPptx(
                    items, rescueFile, if (_aspectRatio16x9.value) "16:9" else "4:3", usuario, _selectedPortada.value
                )
            } else {
                result
            }
            // Success is reported as a rescue whenever the returned path differs from the
            // requested one.
            finalResult.fold(
                onSuccess = { generatedFile ->
                    _generationState.value = GenerationState.Success(
                        file = generatedFile,
                        message = if (generatedFile.absolutePath == targetFile.absolutePath) {
                            "Presentación descargada exitosamente en:\n${generatedFile.absolutePath}"
                        } else {
                            "Tu antivirus bloqueó la carpeta elegida, así que se guardó en la carpeta " +
                                "de datos de Celeste:\n${generatedFile.absolutePath}\n\n" +
                                "Ábrela con «Mostrar en Carpeta» y muévela a donde la necesites."
                        }
                    )
                },
                onFailure = { error ->
                    _generationState.value = GenerationState.Error(
                        ApiErrors.friendlyMessage(error)
                    )
                }
            )
        }
    }

    /** Errores de escritura típicos de una carpeta bloqueada (p. ej. por el antivirus). */
    private fun isBlockedWriteError(error: Throwable?): Boolean = error is FileNotFoundException ||
        error is AccessDeniedException

    /** Nombre de archivo por defecto según la fecha actual ("Culto_Dominical_AAAA-MM-DD.pptx"). */
    fun defaultPptxFileName(): String {
        // The formatter is created per call and uses the default locale and time zone, so the date
        // is the local calendar day.
        val fecha = SimpleDateFormat("yyyy-MM-dd").format(Date())
        return "Culto_Dominical_$fecha.pptx"
    }

    /** Último directorio usado en el diálogo de guardado, o null. */
    fun lastSaveDirectory(): File? = preferences.lastSaveDirectory

    // ── Cleanup ──────────────────────────────────────────────────────────────

    fun onClose() {
        // Generation is cancelled before the preferences are flushed and the repository is shut
        // down. The scope is cancelled last, which also stops the catalog collector and any
        // resource loads.
        generationJob?.cancel()
        preferences.flush()
        repository.shutdown()
        scope.cancel()
    }

}
